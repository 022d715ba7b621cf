/*
 * Turns a split of a GenBank flat file into one text value per entry, reading lines through
 * Hadoop's LineRecordReader up to each "//" terminator. next groups an entry's lines by tag, keeps
 * only the tags listed in selectedTag, and joins them into a tab-separated value in selectedTag's
 * order. The tag list defaults to LOCUS, DEFINITION and ORIGIN and can be replaced by a
 * semicolon-separated job setting. Position and progress are those of the wrapped line reader.
 */
package com.meltebex.mapred.bio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.LineRecordReader;
import org.apache.hadoop.mapred.RecordReader;

public class GenBankRecordReader implements RecordReader<LongWritable, Text>
{

    private LineRecordReader reader;
    /**
     * The order here is also the order of the fields in each output value.
     */
    String[] selectedTag = new String[]{"LOCUS","DEFINITION","ORIGIN"};
             
    public GenBankRecordReader(FileSplit split, Configuration job)
            throws IOException {

        reader = new LineRecordReader(job, split);
        String v_selected = job.get("solusi247.genbank.selected.tag", null);
        if (v_selected != null ) {
          selectedTag = v_selected.split(";");
        }
    }

    public void close() throws IOException {
        reader.close();
    }

    public LongWritable createKey() {
        return new LongWritable();
    }

    public Text createValue() {
        return new Text();
    }

    public long getPos() throws IOException {
        return reader.getPos();
    }

    public float getProgress() throws IOException {
        return reader.getProgress();
    }

    /**
     * Builds one output value per GenBank entry by reading lines up to a line that is exactly
     * "//". Only the tags in selectedTag are kept. Returns false when no line was left before end
     * of input.
     */
    public boolean next(LongWritable key, Text value) throws IOException 
    {
         // Line lists per tag, rebuilt for each entry; a tag seen twice in one entry appends to
         // the same list.
         HashMap<String, ArrayList<String>> tagContentMap = 
                                         new HashMap<String, ArrayList<String>>();
         
         boolean loop = true;
         boolean hasil = false;
         String newTag = "";
         
         while (loop) 
         {
            LongWritable k = new LongWritable();
            Text v = new Text();
            
            if (!reader.next(k, v)) {
                loop = false;
                continue;
            }
            
            String line = v.toString();
            // Blank lines are skipped without counting as content, so input holding only blank
            // lines makes next return false.
            if (line.trim().equals("")) {
                continue;
            }
            hasil = true;
            
            if (line.equals("//")) {
                loop = false;
                break;
            }
            
                // The ORIGIN exception is needed because sequence lines such as "        1
                // gatcctccat atacaacggt" carry their position number inside the first 12 columns.
                int idx = 0;
                
                for (int i = 0; i < line.length(); i++) {
                     idx = i;
                     if (line.charAt(i) != ' ')
                        break;
                }
                
                // A line indented less than 12 columns starts a new tag, except inside ORIGIN.
                if (idx < 12 && !newTag.equals("ORIGIN")) {
                    
                    // A tag with no following space takes the whole line, and nothing follows it.
                    int idx2 = line.indexOf(" ",idx);
                    if (idx2 < 0) idx2 = line.length() - 1;
                    // For "LOCUS       AB000263 368 bp" this gives the tag "LOCUS" and the rest
                    // "AB000263 368 bp".
                    newTag = line.substring(0,idx2+1).trim();
                    
                    if (isSelectedTag(newTag) ) {
                        String rest = line.substring(idx2+1).trim();
                        ArrayList<String> list = tagContentMap.containsKey(newTag) ? tagContentMap.get(newTag) : new ArrayList<String>();
                        if (! rest.equals("")) {
                          list.add(rest);
                        }
                        tagContentMap.put(newTag, list);
                    }
                    continue;
                }
                // Continuation lines of an unselected tag, and lines before any tag, are dropped.
                if (isSelectedTag(newTag) ) {
                   ArrayList<String> list = tagContentMap.get(newTag);
                   if (newTag.equals("ORIGIN")) {
                      String tmp = line.trim(); 
                      // Sequence lines lose their leading number and inner spaces, so "1
                      // gatcctccat atacaacggt" yields "gatcctccatatacaacggt".
                      int idxsps = tmp.indexOf(" ");
                      String gen = "";
                      if (idxsps >= 0) {
                          gen = tmp.substring(idxsps+1).replace(" ", "");
                      }
                      else {
                          gen = tmp.replace(" ", "");
                      }
                      
                      list.add(gen);
                   }
                   else 
                   {
                     list.add(line.trim());
                   }
                   tagContentMap.put(newTag, list);
                }
        }
        
        if (!hasil) {
            return false;
        }
        
        StringBuilder sb = new StringBuilder();
        // Each tag's lines are joined with newlines, and tags are separated by tabs. A tag absent
        // from the entry yields "<tag> not found", so the value always has one field per selected
        // tag.
        for(int i = 0; i < selectedTag.length; i++) {
            ArrayList<String> list = tagContentMap.get(selectedTag[i]);
            if (list != null)
            {
                StringBuilder sb2 = new StringBuilder();
                for (int j = 0; j < list.size(); j++) {
                   if (j > 0 ) sb2.append("\n");
                   sb2.append(list.get(j));
                }
                if (i>0) sb.append("\t");
                sb.append(sb2.toString());
            }
            else 
            {
                if (i>0) sb.append("\t");
                sb.append(selectedTag[i] + " not found");
            }
        }
        
        // The key is set to 1 for every entry, not to a file offset.
        key.set(1);
        value.set(sb.toString());
        hasil = true;
        
        return hasil;
    }
    
    /**
     * Exact, case-sensitive comparison against the configured tag names.
     */
    boolean isSelectedTag(String tag) {
        boolean result = false;
        
        for(int i = 0; i < selectedTag.length; i++) {
            if(selectedTag[i].equals(tag)){
                result = true;
                break;
            }
        }
        
        return result;
    }
}
