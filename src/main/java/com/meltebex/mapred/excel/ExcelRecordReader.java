/*
 * Turns the rows of an Excel workbook into text records, one row per call to next(), with the key
 * set to the sheet index. The constructor reads the column delimiter and the sheet selection from
 * the job configuration. It then loads the whole workbook, as HSSF for paths ending in .xls and as
 * XSSF otherwise. Sheet selection is either every sheet in order or a dash-separated list of sheet
 * indexes. next() moves from sheet to sheet by replacing rowIterator whenever the current one runs
 * dry, and getCell() with appendCell() formats each row it yields.
 */
package com.meltebex.mapred.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelRecordReader implements RecordReader<LongWritable, Text >{

    private String fileName="";
    private InputStream is;
    private String [] strArrayofLines;
    int currentPos=0;
    int lineNumber=0;
    boolean xlsx=false;
    HSSFWorkbook workbook;
    XSSFWorkbook xworkbook;
    HSSFSheet sheet;
    XSSFSheet xsheet;
    
    /**
     * Count of sheets in the loaded workbook; sheet indexes at or above it are never opened.
     */
    int numberOfSheet=0;
    /**
     * Index of the sheet rowIterator is reading; it is also the record key and the getPos() value.
     */
    int currentSheet=0;
    Iterator<Row> rowIterator;
    String columDelimiter;
    String sheetProcessed="0";
    boolean allSheet=false;
    /**
     * Parsed sheet indexes in list mode, with currentIndex pointing at the next entry to open.
     */
    int [] sheetlist;
    int currentIndex=0;

    @SuppressWarnings("resource")
	public ExcelRecordReader(FileSplit split, Configuration job)
            throws IOException {
       
    	// An unset delimiter means tab and an empty one means comma.
    	columDelimiter=job.get("solusi247.excel.columndelimiter");
        if (columDelimiter==null) columDelimiter="\t";
        if (columDelimiter.equals("")) columDelimiter=","; 
        sheetProcessed=job.get("solusi247.excel.sheet2process");
        if (sheetProcessed==null){
            sheetProcessed="0";
        }
        if (sheetProcessed.trim().equalsIgnoreCase("all"))
            allSheet=true;
        else{
            // For example "0-2" selects sheets 0 and 2, not a range; a token that is not a plain
            // integer, including one with spaces, throws NumberFormatException here.
            String[] arr=sheetProcessed.split("-");
            sheetlist=new int[arr.length];
            for (int i=0;i<arr.length;i++){
                sheetlist[i]=Integer.parseInt(arr[i]);
            }
        }
        
        Path file = split.getPath();
        fileName=file.getName();
        FileSystem fs = file.getFileSystem(job);
        is=fs.open(split.getPath());
        if(file.toString().endsWith(".xls")) {
            workbook=new HSSFWorkbook(is);
           
            if (numberOfSheet==0)
                       numberOfSheet=workbook.getNumberOfSheets();
            // Only "all" mode opens sheet 0 up front; in list mode rowIterator stays null, so the
            // first next() call starts from the list.
            if (allSheet){
            sheet=workbook.getSheetAt(currentSheet);
             rowIterator=sheet.iterator();
            }
        } else {
            xworkbook=new XSSFWorkbook(is);
            xlsx=true;
            if (numberOfSheet==0){
                numberOfSheet=xworkbook.getNumberOfSheets();    
            }
               
            if (allSheet){
            xsheet=xworkbook.getSheetAt(currentSheet);
            rowIterator=xsheet.iterator();
            }
        }      
        
    }
    
    private String getCell(){
       StringBuilder sb=new StringBuilder();
        // Consumes one row from rowIterator, so callers check hasNext() first; cellIterator yields
        // only the cells the row holds, and each is separated by columDelimiter.
        Row row=rowIterator.next();
        Iterator<Cell> cellIterator = row.cellIterator();
        int colNum=0;
        while (cellIterator.hasNext()){
            Cell cell=cellIterator.next();
                    if (colNum>0) sb.append(columDelimiter);
                   appendCell(sb, cell);
                  colNum++;
            }
        return sb.toString();
         
        
    }

    /**
     * A formula cell is read by its cached result; blank and error cells fall to the default
     * branch and are read as strings. ExcelParser reads its cells the same way.
     */
    static void appendCell(StringBuilder sb, Cell cell){
                   switch (cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType()) {
                    case Cell.CELL_TYPE_NUMERIC:
                        // Numbers are appended as doubles, so a cell holding 3 gives "3.0".
                        sb.append(cell.getNumericCellValue());
                        break;
                    case Cell.CELL_TYPE_STRING:
                          sb.append(cell.getStringCellValue());
                        break;
                    case Cell.CELL_TYPE_BOOLEAN:
                        sb.append(cell.getBooleanCellValue());
                        break;
                    default:
                         // This changes the cell's type in the loaded workbook before reading it
                         // as text.
                         cell.setCellType(Cell.CELL_TYPE_STRING);
                         sb.append(cell.getStringCellValue());
                        break;
                    }
    }

    public void close() throws IOException {
         if (is != null) {
            is.close();                    
        }
         
        // Only one of workbook and xworkbook is set, depending on the file name, so each is
        // checked for null.
        if (workbook != null) {
            workbook.close();
        }
        if (xworkbook != null) {
            xworkbook.close();
        }        
    }

    @Override
    public LongWritable createKey() {    
        return new LongWritable();
    }

    @Override
    public Text createValue() {
        return new Text();
    }
    
    @Override
    public long getPos() throws IOException {
        // Reports the sheet index, not a byte offset.
        return currentSheet;
    }
    
    @Override
    public float getProgress() throws IOException {
        // Divides by the workbook's sheet count; in list mode this is the index of the sheet
        // being read, not how far through the list.
        return (float) currentSheet / numberOfSheet;
    }
    
    /**
     * Same record format as next(). After the current sheet runs out, in "all" mode it tries only
     * the following sheet and returns false if that sheet has no rows; outside "all" mode it never
     * moves to a listed sheet.
     */
    public boolean nextOrg(LongWritable key, Text value) throws IOException {
        if (rowIterator!=null)
        if (rowIterator.hasNext()) {
            String tmp=getCell();            
            key.set(currentSheet);
            value.set(tmp+"Ò"+fileName);
            return true;
        } 
       if (allSheet){ 
            currentSheet++;
            if(currentSheet<numberOfSheet){
                if (xlsx){
                xsheet=xworkbook.getSheetAt(currentSheet);
                rowIterator=xsheet.iterator();
                }else{
                    sheet=workbook.getSheetAt(currentSheet);
                    rowIterator=sheet.iterator();
                }
                if (rowIterator.hasNext()) {
                    String tmp=getCell();            
                    key.set(currentSheet);
                    value.set(tmp+"Ò"+fileName);
                    return true;
                }else return false;
            }else return false; //end of sheet
        }else return false;
        
        
    }
    
     @Override
    public boolean next(LongWritable key, Text value) throws IOException {
        if (rowIterator!=null)
        if (rowIterator.hasNext()) {
            String tmp=getCell();            
            key.set(currentSheet);
            // The value is the joined row followed by a fixed separator character and the input
            // file's name.
            value.set(tmp+"Ò"+fileName);
            return true;
        } 
       // In "all" mode sheets are visited in order; a sheet with no rows is skipped.
       if (allSheet){ 
            // The recursive call then re-enters next() on the new sheet, so each empty sheet in a
            // run costs one call level.
            currentSheet++;
            if(currentSheet<numberOfSheet){
                if (xlsx){
                xsheet=xworkbook.getSheetAt(currentSheet);
                rowIterator=xsheet.iterator();
                }else{
                    sheet=workbook.getSheetAt(currentSheet);
                    rowIterator=sheet.iterator();
                }
                return next(key, value);
            }else return false; //end of sheet
        }else{
           // In list mode, reading ends once every listed index has been tried. For example, with
           // list "1-3", after sheet 1 runs out currentIndex is 1, so sheet 3 opens next; when
           // that runs out currentIndex is 2 and next() returns false.
           if (currentIndex>=sheetlist.length) {
               return false;
           }
           else{
               // Sheets are taken in list order; an empty sheet is skipped, an index at or beyond
               // numberOfSheet ends reading early.
               currentSheet=sheetlist[currentIndex];
               currentIndex++;
               if(currentSheet<numberOfSheet){
                   if (xlsx){
                       xsheet=xworkbook.getSheetAt(currentSheet);
                       rowIterator=xsheet.iterator();
                   }else{
                       sheet=workbook.getSheetAt(currentSheet);
                       rowIterator=sheet.iterator();
                   }
                   return next(key, value);
               }else return false; //end of sheet
           }
        }
    }
}
