/*
 * Standalone iText program that writes the text of each page of a PDF to a text file. It keeps
 * only text that falls inside one fixed rectangle on the page. main runs it on fixed input and
 * output file names in the working directory.
 */
package com.meltebex.mapred.pdf;

import com.itextpdf.awt.geom.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.FilteredTextRenderListener;
import com.itextpdf.text.pdf.parser.LocationTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RegionTextRenderFilter;
import com.itextpdf.text.pdf.parser.RenderFilter;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class ExtractPageContent2 {
    public static final String PREFACE = "SASN-R6-CDR-Gz-Interface-Description.pdf";
    public static final String RESULT = "ijcai03x.txt";
 
    public void parsePdf(String pdf, String txt) throws IOException {
        PdfReader reader = new PdfReader(pdf);
         PrintWriter out = new PrintWriter(new FileOutputStream(txt));
          // The region starts at (70, 80) in PDF units and is 420 wide and 500 high, so only text
          // with x from 70 to 490 and y from 80 to 580 is kept.
          Rectangle rect = new Rectangle(70.0, 80.0, 420.0, 500.0);
          RegionTextRenderFilter filter = new RegionTextRenderFilter(rect);
            for(int i=1; i<= reader.getNumberOfPages(); i++){
              // A new strategy is built for each page because the location strategy accumulates
              // the text chunks it is given. The region filter is shared across pages.
              TextExtractionStrategy strategy = new FilteredTextRenderListener(new LocationTextExtractionStrategy(), new RenderFilter[]{filter});
              
              // println ends each page's text with a line break.
              out.println(PdfTextExtractor.getTextFromPage(reader, i, strategy));
            }
            
          
      
        out.flush();
        out.close();
    }
 
    public static void main(String[] args) throws IOException {
        new ExtractPageContent2().parsePdf(PREFACE, RESULT);
    }
}
