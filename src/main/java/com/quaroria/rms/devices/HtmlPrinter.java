/*
 * Turns an HTML string into an image with HtmlImageGenerator and sends it to the default print
 * service as a PNG document. Printing happens inside the constructor, so creating an HtmlPrinter
 * is the print action itself, and any rendering or printing failure comes out as a constructor
 * exception. The Printable implementation draws the same image as a single page for the
 * PrinterJob-based path in printWithPrinterJob. main renders a template to HTML and writes the
 * resulting image to a BMP file.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.devices.interfaces.Device;
import com.quaroria.rms.text.Render;

import gui.ava.html.image.generator.HtmlImageGenerator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PrintQuality;

public class HtmlPrinter implements Device, Printable {
    private PrinterJob job;
    private String text;
    /**
     * Holds the rendered HTML page. The constructor sets it before printing, and print() reads it.
     */
    private BufferedImage image;

    public HtmlPrinter() throws Exception {
        this(null);
    }

    public HtmlPrinter(String text) throws Exception {
        this(text, "Pagination");
    }

    public HtmlPrinter(String text, String jobName) throws Exception {
        this(text, jobName, 1);
    }

    /**
     * A null text becomes an empty string in the text field, and the rendered image is stored in
     * the image field before printImage sends it.
     */
    public HtmlPrinter(String text, String jobName, int copies) throws Exception {
        if (text != null) {
            this.text = text;
        } else {
            this.text = "";
        }
        HtmlImageGenerator generator = new HtmlImageGenerator();
        generator.loadHtml(text);
        image = generator.getBufferedImage();
        printImage();
    }

    /**
     * Encodes the image as PNG in memory and submits that byte stream as one document to the
     * default print service. The job requests a 210 by 148 mm printable area, one copy, high
     * quality, portrait orientation and monochrome.
     */
    private void printImage() throws IOException, PrintException {
        // Create a byte array output stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();


        // The image must be fully encoded into baos before the input stream below is built from
        // its bytes.
        ImageIO.write(image, "png", baos);

        // Create a byte array inputstream from the byte[] array
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

        // Set print attributes
        DocAttributeSet das = new HashDocAttributeSet();
        das.add(new MediaPrintableArea(0, 0, 210, 148, MediaPrintableArea.MM));

        // Set print document type as PNG image which is retrieved from the input stream
        DocFlavor flavor = DocFlavor.INPUT_STREAM.PNG;
        Doc doc = new SimpleDoc(bais, flavor, das);

        // Request specific printing attributes
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(new Copies(1));
        pras.add(PrintQuality.HIGH);
        pras.add(OrientationRequested.PORTRAIT);
        pras.add(Chromaticity.MONOCHROME);

        // Get default print service
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        DocPrintJob job = printService.createPrintJob();
        job.print(doc, pras);
    }

    /**
     * Builds a portrait page of 840 by 590 units (Paper measures in 1/72 inch) and prints this
     * object as the Printable, so print() below is called back for each page index.
     */
    private void printWithPrinterJob() throws PrinterException {
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(printService);
        PageFormat pf = new PageFormat();
        pf.setOrientation(PageFormat.PORTRAIT);
        Paper p = new Paper();
        p.setSize(840, 590);
        p.setImageableArea(10, 10, 590, 840);
        pf.setPaper(p);
        job.setCopies(1);
        job.setPrintable(this, pf);
        job.print();
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Graphics2D g2d = (Graphics2D) graphics.create();
        // Only page index 0 exists: it draws the stored image at the top-left corner at its own
        // size. Every other index returns NO_SUCH_PAGE, so the job stops after one page.
        switch (pageIndex) {
            case 0:
                g2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
                return PAGE_EXISTS;
        }

        return NO_SUCH_PAGE;
    }

    /**
     * Renders the receipt template with a null model and turns the HTML into an image. It then
     * prints the BufferedImage type constant and writes the image as test.bmp in the working
     * directory.
     */
    public static void main(String[] args) throws Exception {
        String text = Render.TXT.process("print/receipt/3chub.ftl", null);

        HtmlImageGenerator generator = new HtmlImageGenerator();
        generator.loadHtml(text);
        BufferedImage image = generator.getBufferedImage();
        System.out.println(image.getType());
        ImageIO.write(image, "bmp", new File("test.bmp"));
    }

}
