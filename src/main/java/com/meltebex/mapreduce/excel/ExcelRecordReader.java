/*
 * Reads a whole Excel file and emits one record per spreadsheet row, keyed by sheet index, with
 * the row's cells joined into text. initialize reads the delimiter and sheet choice from
 * configuration, opens the file, and parses it as .xls (HSSF) or otherwise as XSSF, positioning
 * rowIterator on the first sheet to read. nextKeyValue drains that iterator through getCell and,
 * in "all" mode, moves on to later sheets. close releases the stream and whichever workbook was
 * opened.
 */
package com.meltebex.mapreduce.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelRecordReader extends RecordReader<LongWritable, Text> {

	private String fileName = "";
        
	private InputStream is;
	private String strArrayofLines[];
	int currentPos = 0;
	int lineNumber = 0;
	boolean xlsx = false;
	HSSFWorkbook workbook;
	XSSFWorkbook xworkbook;
	HSSFSheet sheet ;
	XSSFSheet xsheet;
        int numberOfSheet;
        /**
         * Index of the sheet being read; it also becomes every record's key and drives
         * getProgress.
         */
        int currentSheet = 0;
	Iterator<Row> rowIterator;
	String columDelimiter;
	String sheetProcessed = "0";
	boolean allSheet = false;

	LongWritable key;
	Text value;
    
    @Override
	public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
        FileSplit split = (FileSplit) genericSplit;
		
        // Unset gives a tab and an empty value gives a comma; any other text is used as given,
        // even several characters long.
        columDelimiter = context.getConfiguration().get("solusi247.excel.columndelimiter");
		if (columDelimiter == null)
			columDelimiter = "\t";

        if (columDelimiter.equals(""))
			columDelimiter = ",";
		
		// Either "all" or a zero-based sheet index; any other text makes Integer.parseInt throw a
		// NumberFormatException here.
		sheetProcessed = context.getConfiguration().get("solusi247.excel.sheet2process");
		if (sheetProcessed == null)
			sheetProcessed = "0";

		// " ALL " also matches after trimming; currentSheet then stays 0, so reading starts at the
		// first sheet.
		if (sheetProcessed.trim().equalsIgnoreCase("all"))
			allSheet = true;
		else
			currentSheet = Integer.parseInt(sheetProcessed);
		
        Path file = split.getPath();
		fileName = file.getName();
        
		FileSystem fs = file.getFileSystem(context.getConfiguration());
		FSDataInputStream fileIn = fs.open(split.getPath());
        
		is = fileIn;
        
		// Only a path ending in ".xls" takes the HSSF branch; ".xlsx" and any other ending go to
		// XSSF.
		if(file.toString().endsWith(".xls")) {
			workbook = new HSSFWorkbook(is);
			numberOfSheet = workbook.getNumberOfSheets();
			
			if (allSheet) {
				sheet = workbook.getSheetAt(currentSheet);
				rowIterator = sheet.iterator();
			} else {
				// An index past the last sheet leaves rowIterator null, so nextKeyValue returns
				// false at once; for example "3" on a two-sheet workbook yields no records.
				if (Integer.parseInt(sheetProcessed) < numberOfSheet) {
					sheet = workbook.getSheetAt(Integer.parseInt(sheetProcessed));
					rowIterator = sheet.iterator();
				}
			}
			
		} else {
			xworkbook = new XSSFWorkbook(is);
			xlsx = true;
			numberOfSheet = xworkbook.getNumberOfSheets();
			if (allSheet) {
				xsheet = xworkbook.getSheetAt(currentSheet);
				rowIterator = xsheet.iterator();
			} else {
				if (Integer.parseInt(sheetProcessed) < numberOfSheet) {
					xsheet = xworkbook.getSheetAt(Integer.parseInt(sheetProcessed));
					rowIterator = xsheet.iterator();
				}
			}
		}
    }

	/**
	 * Consumes one row, so the caller must have checked hasNext. Each boolean, numeric or string
	 * cell is followed by the delimiter, and blank, error and formula cells add nothing, which
	 * shifts later columns left; a row of true, 2 and "a" with a tab gives "true\t2.0\ta\t".
	 */
	private String getCell () {
		StringBuilder sb = new StringBuilder();
		Row row = rowIterator.next();
		Iterator<Cell> cellIterator = row.cellIterator();
		while (cellIterator.hasNext()) {
			Cell cell = cellIterator.next();
			switch(cell.getCellType()){
				case Cell.CELL_TYPE_BOOLEAN:
					sb.append(cell.getBooleanCellValue() + columDelimiter);						
					break;
				case Cell.CELL_TYPE_NUMERIC:
					sb.append(cell.getNumericCellValue() + columDelimiter);						
					break;
				case Cell.CELL_TYPE_STRING:
					sb.append(cell.getStringCellValue() + columDelimiter);
					break;
				case Cell.CELL_TYPE_BLANK:
					break;
				case Cell.CELL_TYPE_ERROR:
					break;
				case Cell.CELL_TYPE_FORMULA: 
					break;
				default:
					break;
			}
		}
	return sb.toString();
	}

    @Override
	public boolean nextKeyValue() throws IOException {
		String tmp;
		
		// Created once and reused, so every record overwrites the same key and value objects.
		if (key == null)
			key = new LongWritable();

		if (value == null)
			value = new Text();
		
		if (rowIterator!=null && rowIterator.hasNext()) {
			tmp = getCell();
			// All rows of one sheet share this key; it is not a row number.
			key.set(currentSheet);
			value.set(tmp);
			return true;
        } else {
			if (allSheet) {
				// Only reached in "all" mode once the current sheet has no rows left; a sheet with
				// no rows is skipped.
				currentSheet++;
				if (currentSheet < numberOfSheet) {
					if (xlsx) {
						xsheet = xworkbook.getSheetAt(currentSheet);
						rowIterator = xsheet.iterator();
					} else {
						sheet = workbook.getSheetAt(currentSheet);
						rowIterator = sheet.iterator();
					}
					// Re-entering with the new sheet's iterator either returns its first row or
					// advances again.
					return nextKeyValue();
				} else
					return false;
			} else
				return false;
        }
	}

    @Override
    public LongWritable getCurrentKey() {
        return key;
    }
 
    @Override
    public Text getCurrentValue() {
        return value;
    }
 
	/**
	 * Get the progress within the split
	 */
	public float getProgress(){
		// In single-sheet mode currentSheet never changes, so choosing sheet 1 of 4 reports 0.25
		// throughout; in "all" mode 4 sheets report 0, 0.25, 0.5, 0.75, then 1.0 once every sheet
		// is done.
		return (float) currentSheet / numberOfSheet;
	}

	public synchronized void close() throws IOException {
		if (is != null)
			is.close();
		if (workbook != null)
			workbook.close();
		if (xworkbook != null)
			xworkbook.close();
	}
}
