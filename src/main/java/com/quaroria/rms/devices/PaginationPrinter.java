/*
 * Splits the text into lines and prints them as a single job on the default printer, in the
 * default GUI font. The constructor builds and submits the job, and the print system then calls
 * print once per page index. Each call works out which slice of lines belongs to that page and
 * draws it, and returns NO_SUCH_PAGE once the index passes the last line.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.interfaces.Device;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints text through the default printer's driver, as many lines on each page as its imageable
 * height holds. Printing starts inside the constructor.
 */
public class PaginationPrinter implements Device, Printable {
    private String[] lines;

    public PaginationPrinter(String text, String jobName) throws PrinterException {
        lines = text.split("\n");

        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(jobName);
        job.setPrintable(this, job.defaultPage());
        job.print();
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Font font = new Font(Constants.GUI_DEFAULT_FONT_NAME, Font.PLAIN, Constants.GUI_DEFAULT_FONT_SIZE);
        FontMetrics metrics = graphics.getFontMetrics(font);
        int lineHeight = metrics.getHeight();
        // Math.max keeps at least one line per page, so a page shorter than one line still moves
        // forward. For example, an imageable height of 700 with 14-pixel lines gives 50 lines.
        int linesPerPage = Math.max(1, (int) (pageFormat.getImageableHeight() / lineHeight));

        int first = pageIndex * linesPerPage;
        // Even empty text splits into one empty line, so one page is always printed.
        if (first >= lines.length) {
            return NO_SUCH_PAGE;
        }

        graphics.setFont(font);
        int x = (int) pageFormat.getImageableX();
        // drawString places text by its baseline, so adding the ascent keeps the top of the first
        // line inside the imageable area.
        int y = (int) pageFormat.getImageableY() + metrics.getAscent();
        for (int i = first; i < lines.length && i < first + linesPerPage; i++) {
            graphics.drawString(lines[i], x, y);
            y += lineHeight;
        }

        return PAGE_EXISTS;
    }
}
