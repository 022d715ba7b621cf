/*
 * Builds one record per GenBank entry by reading split lines through LineRecordReader until a line
 * that is exactly "//". Only the text under selected tags is kept. The tags default to SOURCE and
 * ORIGIN and can be replaced by a semicolon-separated list from the job configuration. next()
 * groups lines into tags by their indentation and strips ORIGIN sequence lines down to bare
 * sequence letters. It joins the result into one tab-separated value in the order of selectedTag.
 */
package com.meltebex.mapred.genbank;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;

public class GenBankRecordReader implements RecordReader<LongWritable, Text >{

    private LineRecordReader reader;
    String []selectedTag={"SOURCE","ORIGIN"};

    public GenBankRecordReader(FileSplit split, Configuration job)
            throws IOException {
    	reader=new LineRecordReader(job,split);
        String v_selected=job.get("solusi247.genbank.selected.tag",null);
        if (v_selected!=null)
        {
           selectedTag=v_selected.split(";");
        }
    }

    public void close() throws IOException {
        reader.close();
    }

    @Override
    public LongWritable createKey() {
        return new LongWritable();
    }

    @Override
    public Text createValue() {
        return new Text();
    }

    public long getPos() throws IOException {
        return reader.getPos();
    }

    public float getProgress() throws IOException {
        return reader.getProgress();
    }

    @Override
    public boolean next(LongWritable key, Text value) throws IOException {
             
        HashMap<String,ArrayList<String>> tagContentMap=
                new HashMap<String, ArrayList<String>>();
        String newTag="";
        boolean loop=true;
        boolean hasil=false;
        while (loop) {
            Text tmpVal=new Text();
            LongWritable tmpKey=new LongWritable();
            
            if(!reader.next(tmpKey, tmpVal)){
                loop=false;
                continue;
            }
            
            String line = tmpVal.toString();
            if (line.trim().equals("")) {
                continue;
            }
            hasil=true;

            // The terminator ends the record even if no selected tag was seen, and hasil is
            // already set, so a "//" alone still yields a record of "not found" fields.
            if(line.equals("//")){
                loop=false;
                break;
            }

            // idx ends at the first non-space character, so it counts the leading spaces.
            int idx=0;
            for (int i=0;i<line.length();i++){
                idx=i;
                if (line.charAt(i)!=' ') break;
            }
            // A line indented fewer than 12 spaces starts a new tag, so "  ORGANISM  Mus musculus"
            // gives tag ORGANISM, while deeper lines continue the current tag. After ORIGIN, every
            // line up to "//" is a continuation.
            if ((idx<12)&&(!newTag.equals("ORIGIN"))) {

                int idx2 = line.indexOf(" ", idx);
                // If the line has no space, the whole line becomes the tag.
                if (idx2 < 0) idx2 = line.length() - 1;
                // substring keeps the space at idx2, and trim() removes it along with the indent.
                newTag = line.substring(0, idx2 + 1).trim(); //include space

                if (isSelectedTag(newTag)) {
                    // Text after the keyword on the same line becomes the tag's first entry; a
                    // repeated tag appends to its existing list.
                    String rest = line.substring(idx2 + 1).trim();
                    ArrayList<String> list = tagContentMap.containsKey(newTag) ? tagContentMap.get(newTag) : new ArrayList<String>();
                    if (!rest.equals("")) {
                        list.add(rest);
                    }
                    tagContentMap.put(newTag, list);
                }
            }else{
                // Continuation lines of unselected tags are dropped; when ORIGIN is unselected,
                // every remaining line of the record is dropped.
                if (isSelectedTag(newTag)){                
                    ArrayList<String>  list=tagContentMap.get(newTag);

                    if (newTag.equals("ORIGIN")){
                         String tmp=line.trim();
                         // A sequence line such as "61 gatcctccat atacaacggt" loses its leading
                         // position number and its spaces, giving "gatcctccatatacaacggt".
                         int idxsps=tmp.indexOf(" ");
                         String gen="";
                         if (idxsps>=0){
                            gen=tmp.substring(idxsps+1).replace(" ", "");
                         }
                         else
                         {
                            gen=tmp.replace(" ", "");
                         }
                        list.add(gen);
                    }else{
                        list.add(line.trim());
                    }
                    tagContentMap.put(newTag, list);
                }
            }                    
        }
            
            // Returns false only when no line was left before end of input.
            if (!hasil) return false;
            //construct result:
            StringBuilder sb=new StringBuilder();
            // Entries of one tag are joined with line breaks and tags with tabs, giving one field
            // per selected tag in configured order. A tag absent from the record gives "<tag> not
            // found".
            for (int i=0;i<selectedTag.length;i++){
                ArrayList<String> list=tagContentMap.get(selectedTag[i]);
                if (list != null) {
                	 StringBuilder sb2 = new StringBuilder();
                    for (int j = 0; j < list.size(); j++) { 
                    	if (j > 0) sb2.append("\n");
                    	sb2.append(list.get(j));
                    }
                    if (i > 0) sb.append("\t");
                    sb.append(sb2.toString());
                } else {
                	if (i > 0) sb.append("\t");
                	sb.append(selectedTag[i] + " not found");
                }
                
            }
            // Every record gets key 1, so the record's file position is not kept.
            key.set(1);
            value.set(sb.toString());
            return true;
    }

    /**
     * Exact, case-sensitive match against selectedTag.
     */
    boolean isSelectedTag(String tag){
           boolean result=false;
            for (int i=0;i<selectedTag.length;i++){
                if (selectedTag[i].equals(tag))
                {
                    result=true;
                    break;
                }
            }
            return result;
    }
}
