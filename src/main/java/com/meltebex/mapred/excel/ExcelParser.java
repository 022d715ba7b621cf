/*
 * Two public entry points build either an HSSF (.xls) or an XSSF (.xlsx) workbook from the stream
 * and share one walker. The walker visits sheets in index order and rows and cells in their
 * iterator order. It formats each cell through ExcelRecordReader.appendCell, puts a tab between
 * cells and ends each row with a newline.
 */
package com.meltebex.mapred.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Gives a whole workbook as text: every row of every sheet one line, its cells joined by a tab.
 */
public class ExcelParser {

    public String parseExcelDataHSSF(InputStream is) throws IOException {
        return parseExcelData(new HSSFWorkbook(is));
    }

    public String parseExcelDataXSSF(InputStream is) throws IOException {
        return parseExcelData(new XSSFWorkbook(is));
    }

    /**
     * POI's row and cell iterators skip rows and cells that were never stored, so gaps add no
     * empty columns and a sheet without rows adds nothing. The workbook is closed here after the
     * walk.
     */
    private String parseExcelData(Workbook workbook) throws IOException {
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<workbook.getNumberOfSheets();i++){
            Sheet sheet=workbook.getSheetAt(i);
            Iterator<Row> rowIterator=sheet.iterator();
            while (rowIterator.hasNext()){
                Iterator<Cell> cellIterator=rowIterator.next().cellIterator();
                int colNum=0;
                while (cellIterator.hasNext()){
                    Cell cell=cellIterator.next();
                    // The separator is written only between cells. For example, the row [a, 1]
                    // gives "a", a tab and then the second cell's text, with no trailing tab.
                    if (colNum>0) sb.append("\t");
                    ExcelRecordReader.appendCell(sb, cell);
                    colNum++;
                }
                sb.append("\n");
            }
        }
        workbook.close();
        return sb.toString();
    }
}
