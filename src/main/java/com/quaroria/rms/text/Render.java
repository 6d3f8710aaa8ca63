/*
 * Renders FreeMarker templates loaded from the Constants.TEXT_TEMPLATES_PATH directory into
 * strings. The single constant TXT owns one Configuration built when the enum loads, so every
 * caller shares the same settings and template loading. A null template name or template yields
 * null, while load and render failures are rethrown as RtException.
 */
package com.quaroria.rms.text;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.exception.RtException;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public enum Render {

    TXT;

    private Configuration config;

    private Render() {
        config = new Configuration(Configuration.VERSION_2_3_26);
        // If the template directory cannot be set, the RtException thrown here makes enum
        // initialization fail, and TXT cannot be used.
        try {
            config.setDefaultEncoding("UTF-8");
            config.setDirectoryForTemplateLoading(new File(Constants.TEXT_TEMPLATES_PATH));
            config.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_26));
            // Classic compatibility renders missing or null values as empty text instead of
            // failing the render.
            config.setClassicCompatible(true);
        } catch (IOException e) {
            throw new RtException(e);
        }
    }

    public Template getTemplate(String name) {
        if (name == null) {
            return null;
        }
        Template template = null;
        try {
            template = config.getTemplate(name);
        } catch (Exception e) {
            throw new RtException(e);
        }
        return template;
    }

    public String process(String templateName, Map data) {
        return process(getTemplate(templateName), data);
    }

    public String process(Template template, Map data) {
        if (template == null) {
            return null;
        }
        // Output is gathered in memory and returned whole once the template has been processed.
        Writer writer = new StringWriter();
        try {
            template.process(data, writer);
        } catch (Exception e) {
            throw new RtException(e);
        }
        return writer.toString();
    }
}
