/*
 * Drives the configuration form against rms.config and config/rms.ini files written by the test,
 * then checks that saving puts the entered values into both files and keeps the settings the form
 * does not show. Both files are backed up as bytes first and restored in finally; a file that did
 * not exist is deleted. The form is built, filled and saved on the Swing event thread.
 */
package com.quaroria.rms.forms.configform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.quaroria.rms.components.RmsButton;
import com.quaroria.rms.components.RmsTextField;
import com.quaroria.rms.config.JsonConfig;
import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.utils.Gui;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ConfigFormTest {

	private final Path rms = Paths.get("rms.config");
	private final Path ini = Paths.get("config", "rms.ini");

	@Test
	void savedValuesAreReadAtNextStartAndOtherSettingsStay() throws Exception {
		// null marks a file that was absent, so restore deletes it rather than writing it.
		byte[] rmsBak = Files.exists(rms) ? Files.readAllBytes(rms) : null;
		byte[] iniBak = Files.exists(ini) ? Files.readAllBytes(ini) : null;
		try {
			Files.createDirectories(ini.getParent());
			Files.write(rms, "{\"SERVER\":{\"SERVER_SCM_DEPTID\":\"0001\",\"SERVER_SCM_HOST\":\"h\"},\"GUI\":{\"GUI_TIP_MAX_ROWS\":7}}"
					.getBytes(StandardCharsets.UTF_8));
			Files.write(ini, "[System]\nserver domain = old\nserver name = old\nkeep = 1\n[Pos]\nType = CSN\n"
					.getBytes(StandardCharsets.UTF_8));

			SwingUtilities.invokeAndWait(() -> {
				Gui.init();
				ConfigForm form = new ConfigForm();
				List<RmsTextField> fields = new ArrayList<>();
				RmsButton save = null;
				// Only direct children of the content pane are searched; fields keep their layout
				// order, and the first RmsButton found is used as the save button.
				for (Component c : form.getContentPane().getComponents()) {
					if (c instanceof RmsTextField) {
						fields.add((RmsTextField) c);
					} else if (save == null && c instanceof RmsButton) {
						save = (RmsButton) c;
					}
				}
				// Field order, as the asserts below show: 0 server domain and SCM host, 1 server
				// name, 2 server token, 3 department id.
				fields.get(0).setText("http://127.0.0.1:18081");
				fields.get(1).setText("scm2");
				fields.get(2).setText("令牌");
				fields.get(3).setText("20020002");
				save.doClick();
				form.dispose();
			});

			JSONObject system = WiniConfig.reBuilder().get("System");
			assertEquals("http://127.0.0.1:18081", system.getString("server domain"));
			assertEquals("scm2", system.getString("server name"));
			assertEquals("令牌", system.getString("server token"));
			// keep and [Pos] Type are not on the form, so these two asserts show that save left
			// the rest of the ini in place.
			assertEquals("1", system.getString("keep"));
			assertEquals("CSN", WiniConfig.builder().get("Pos").getString("Type"));

			JsonConfig config = new JsonConfig("rms.config");
			assertEquals("20020002", config.getString("SERVER", "SERVER_SCM_DEPTID"));
			assertEquals("http://127.0.0.1:18081", config.getString("SERVER", "SERVER_SCM_HOST"));
			// GUI_TIP_MAX_ROWS exists only in the JSON written above, so reading 7 shows that save
			// merged its values into rms.config instead of replacing the file.
			assertEquals(7, config.getInt("GUI", "GUI_TIP_MAX_ROWS"));
		} finally {
			restore(rms, rmsBak);
			restore(ini, iniBak);
			// Runs after the files are put back, so WiniConfig is rebuilt from the restored ini.
			WiniConfig.reBuilder();
		}
	}

	private static void restore(Path file, byte[] bytes) throws Exception {
		if (bytes == null) {
			Files.deleteIfExists(file);
		} else {
			Files.write(file, bytes);
		}
	}
}
