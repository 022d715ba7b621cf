/*
 * Abstract base for row decoders that read from an input stream. Subclasses implement decodeRow,
 * and readRow turns each decoded Container into Text plus a byte count that the record readers
 * store as their position.
 */
package com.meltebex.mapred.asn1;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.io.Text;

public abstract class Asn1Reader {

	InputStream inputStram = null;
	boolean detail = false;
		
   //decodeRow decodes the next record from the input stream
   public abstract Container decodeRow() throws IOException;
   
   public Asn1Reader(){
	   //no thing to do
   }
   
   public Asn1Reader(InputStream in){
	   inputStram = in;
   }
   
   public Asn1Reader(InputStream in, boolean det){
	   inputStram = in;
	   detail = det;
   }
   
   
   public boolean isDetail(){
	   return detail;
    }

   public void setDetail(boolean det){
	   detail = det;
   }
   
   public InputStream getInputStram(){
	   return inputStram;
   }
   public void setInputStram(InputStream in){
	   inputStram = in;
   }
   
   public void close(){
	   if (inputStram != null){
		   try{
		   inputStram.close();
		   }catch(Exception e){}
	   }
   }
   
   /**
    * A null row becomes empty text, which the record readers treat as no row and read on.
    */
   public final int readRow(Text value)  throws IOException {
	   
	   Container container = decodeRow();
	   if (container.getContent()!=null){
		   value.set(container.getContent());
	   }else{
		   value.set("");
	   }
	   return container.getBytesRead();
	   
   }
   

   

}
