package com.meltebex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfWriter;

/** Makes the workbooks, Word files and PDFs that the Excel, MsWord and Pdf tests read. */
public final class ExcelWordPdfFiles {

    private ExcelWordPdfFiles() {
    }

    /** Four sheets: 0 = rows [a, 1] and [b, =B1*3, #DIV/0!]; 1 empty; 2 = [c, true]; 3 = [d]. A ".xls" name gives HSSF, else XSSF. */
    public static File workbook(File file) throws IOException {
        // "w.xlsx" does not end with ".xls", so only a ".xls" name gives HSSF.
        try (Workbook wb = file.getName().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
                OutputStream out = new FileOutputStream(file)) {
            Row row = wb.createSheet().createRow(0);
            row.createCell(0).setCellValue("a");
            row.createCell(1).setCellValue(1);
            // The second row of sheet 0.
            row = wb.getSheetAt(0).createRow(1);
            row.createCell(0).setCellValue("b");
            row.createCell(1).setCellFormula("B1*3");
            // Stored as a plain error value, not a formula.
            row.createCell(2).setCellErrorValue(FormulaError.DIV0.getCode());
            // Stores 3 as the cached result of B1*3, so readers that take cached values see 3.0
            // without evaluating.
            wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
            // Sheet 1 stays empty, to check that empty sheets give no records.
            wb.createSheet();
            row = wb.createSheet().createRow(0);
            row.createCell(0).setCellValue("c");
            row.createCell(1).setCellValue(true);
            wb.createSheet().createRow(0).createCell(0).setCellValue("d");
            // Written inside the try, so the workbook and stream close after the bytes are out.
            wb.write(out);
        }
        return file;
    }

    /** A .docx with one paragraph per text. */
    public static File docx(File file, String... paragraphs) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); OutputStream out = new FileOutputStream(file)) {
            for (String text : paragraphs) {
                doc.createParagraph().createRun().setText(text);
            }
            doc.write(out);
        }
        return file;
    }

    /** A PDF with one page per text, at the top of the page; with inside set, page 1 also has it at (100, 300). */
    public static File pdf(File file, String inside, String... pages) throws IOException, DocumentException {
        Document document = new Document();
        try (OutputStream out = new FileOutputStream(file)) {
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();
            for (int i = 0; i < pages.length; i++) {
                if (i > 0) {
                    // Every page but the first starts with a new page.
                    document.newPage();
                }
                document.add(new Paragraph(pages[i]));
                if (i == 0 && inside != null) {
                    // At x 100, y 300 in PDF points, measured from the bottom left corner.
                    ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(inside), 100, 300, 0);
                }
            }
            document.close();
        }
        return file;
    }

    /** src gzipped into dst. */
    public static File gzip(File src, File dst) throws IOException {
        // Closing the gzip stream writes its trailer, so the file is complete once the try ends.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(dst))) {
            Files.copy(src.toPath(), out);
        }
        return dst;
    }
}
