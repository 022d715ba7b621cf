/*
 * Splits strings on a single character or a multi-character separator, optionally ignoring
 * separators that sit inside framed regions. Each split method first collects separator positions
 * with repeated indexOf calls and then cuts the substrings between them, so k kept separators give
 * k+1 parts, empty ones included; input with no kept separator comes back as a one-element array
 * holding the input. The framed variants first build a list of PairInt index ranges with
 * getPairFrame, then drop every separator that isInBetween reports as inside a range.
 */
package com.meltebex.util;

import java.util.ArrayList;

public class Helper {
	/**
	 * Adjacent or trailing separators yield empty parts, for example "a,,b" on ',' finds positions
	 * 1 and 2 and gives "a", "", "b"; a null data throws NullPointerException at the first
	 * indexOf.
	 */
	public static String[] split(String data,int ch){
        String[] hasil=null;
        ArrayList<Integer> list=new ArrayList<Integer>();
        for (int pos=data.indexOf(ch);pos>=0;pos=data.indexOf(ch,pos+1)) {
            list.add(pos);
        }

        if (list.isEmpty()==true){
            hasil=new String[1];
            hasil[0]=data;
        }else{
            hasil=new String[1+list.size()];
            int idx=0;
            for (int i=0;i<list.size();i++) {
                int pos=list.get(i).intValue();
                hasil[i]=data.substring(idx, pos);
                idx=pos+1;
            }
            // The last part runs from just past the final separator to the end, and is empty when
            // the separator ends the string.
            hasil[hasil.length-1]=data.substring(idx);
        }
        return hasil;
    }

    public static String[] split(String data,String splitter){
        String[] hasil=null;
        ArrayList<Integer> list=new ArrayList<Integer>();
        // The search resumes after the whole splitter, so matches never overlap; main1's
        // "Peaches1,*|Macon1,*|*|" finds 9, 18 and 20 and yields "Peaches1,", "Macon1,", "", "".
        for (int pos=data.indexOf(splitter);pos>=0;pos=data.indexOf(splitter,pos+splitter.length())) {
            list.add(pos);
        }        

        if (list.isEmpty()==true){
            hasil=new String[1];
            hasil[0]=data;
        }else{
            hasil=new String[1+list.size()];
            int idx=0;
            for (int i=0;i<list.size();i++) {
                int pos=list.get(i).intValue();
                hasil[i]=data.substring(idx, pos);
                // The cursor skips the full splitter length rather than one character.
                idx=pos+splitter.length();
            }
            hasil[hasil.length-1]=data.substring(idx);
        }
        return hasil;
    }

    // splits on splitter, ignoring splitters enclosed by a pair of frame markers; frame markers are removed from the parts
    public static String[] splitWithFrame(String data,String splitter,String frame){
        String[] hasil=null;
        ArrayList<PairInt> listPair=getPairFrame(data,frame);
        ArrayList<Integer> list=new ArrayList<Integer>();
        for (int pos=data.indexOf(splitter);pos>=0;pos=data.indexOf(splitter,pos+splitter.length())) {
            if (isInBetween(pos,listPair)==false){
                list.add(pos);
            }            
        }
        if (list.isEmpty()==true){
            hasil=new String[1];
            hasil[0]=data;
        }else{
            hasil=new String[1+list.size()];
            int idx=0;
            for (int i=0;i<list.size();i++) {
                int pos=list.get(i).intValue();
                // Every occurrence of the frame string is removed from each part produced in this
                // branch.
                hasil[i]=data.substring(idx, pos).replace(frame, "");
                idx=pos+splitter.length();
            }
            hasil[hasil.length-1]=data.substring(idx).replace(frame, "");
        }
        return hasil;
    }

    /**
     * Unlike the single-frame String variant, parts keep their open and close markers.
     */
    public static String[] splitWithFrame(String data,String splitter,String openFrame,String closeFrame){
        String[] hasil=null;
        ArrayList<PairInt> listPair=getPairFrame(data,openFrame,closeFrame);
        ArrayList<Integer> list=new ArrayList<Integer>();
        // With main's sample, commas at 5, 19, 23 and 31 are found, but 19 and 31 fall inside the
        // pairs (6,22) and (24,40), so the parts are "Pears", "(Philadelphia,PA)" and
        // "(Yellow,Dijkstra)".
        for (int pos=data.indexOf(splitter);pos>=0;pos=data.indexOf(splitter,pos+splitter.length())) {
            if (isInBetween(pos,listPair)==false){
                list.add(pos);
            }
        }
        if (list.isEmpty()==true){
            hasil=new String[1];
            hasil[0]=data;
        }else{
            hasil=new String[1+list.size()];
            int idx=0;
            for (int i=0;i<list.size();i++) {
                int pos=list.get(i).intValue();
                hasil[i]=data.substring(idx, pos);
                idx=pos+splitter.length();
            }
            hasil[hasil.length-1]=data.substring(idx);
        }
        return hasil;
    }

    /**
     * Same as the String-splitter single-frame variant, except that frame markers are left in the
     * parts.
     */
    public static String[] splitWithFrame(String data,int ch,String frame){
        String[] hasil=null;
        ArrayList<Integer> list=new ArrayList<Integer>();
        ArrayList<PairInt> listPair=getPairFrame(data,frame);
        for (int pos=data.indexOf(ch);pos>=0;pos=data.indexOf(ch,pos+1)) {
            if (isInBetween(pos,listPair)==false){
                list.add(pos);
            }
        }
        if (list.isEmpty()==true){
            hasil=new String[1];
            hasil[0]=data;
        }else{
            hasil=new String[1+list.size()];
            int idx=0;
            for (int i=0;i<list.size();i++) {
                int pos=list.get(i).intValue();
                hasil[i]=data.substring(idx, pos);
                idx=pos+1;
            }
            hasil[hasil.length-1]=data.substring(idx);
        }
        return hasil;
    }

    /**
     * Character separator with distinct open and close markers; markers stay in the parts.
     */
    public static String[] splitWithFrame(String data,int ch,String openFrame,String closeFrame){
        String[] hasil=null;
        ArrayList<Integer> list=new ArrayList<Integer>();
        ArrayList<PairInt> listPair=getPairFrame(data,openFrame,closeFrame);
        for (int pos=data.indexOf(ch);pos>=0;pos=data.indexOf(ch,pos+1)) {
            if (isInBetween(pos,listPair)==false){
                list.add(pos);
            }
        }
        if (list.isEmpty()==true){
            hasil=new String[1];
            hasil[0]=data;
        }else{
            hasil=new String[1+list.size()];
            int idx=0;
            for (int i=0;i<list.size();i++) {
                int pos=list.get(i).intValue();
                hasil[i]=data.substring(idx, pos);
                idx=pos+1;
            }
            hasil[hasil.length-1]=data.substring(idx);
        }
        return hasil;
    }

    // pairs successive occurrences of frame: 1st with 2nd, 3rd with 4th, ...
    public static ArrayList<PairInt> getPairFrame(String data,String frame){
        ArrayList<PairInt> list=new ArrayList<PairInt>();
        int counter=0;
        boolean looping=true;
        int start=-1;
        int finish=-1;
        int awal=0;
        while (looping==true){
            int pos_1=data.indexOf(frame,awal);
            if (pos_1<0){
                looping=false;
            }else{
                // Odd-numbered occurrences record a start and even ones close the pair, so an
                // unmatched final occurrence produces no pair; "a'b,c'd" with frame "'" yields
                // only (1,5).
                counter++;
                if (counter%2==0){
                    finish=pos_1;
                    PairInt pi=new PairInt(start,finish);
                    list.add(pi);
                }else{
                    start=pos_1;
                }
            }
            // Moving past the whole marker keeps one occurrence from being counted twice.
            awal=pos_1+frame.length();
        }
        return list;
    }

    /**
     * Nesting is not tracked: each open pairs with the first close after it, so "((a))" yields
     * only (0,3) and the inner open is skipped.
     */
    public static ArrayList<PairInt> getPairFrame(String data,String openFrame,String closeFrame){
        ArrayList<PairInt> list=new ArrayList<PairInt>();
        boolean looping=true;
        int awal=0;
        while (looping==true){
            int pos_open=data.indexOf(openFrame,awal);
            if (pos_open<0){
                looping=false;
            }else{
                awal=pos_open+openFrame.length();
                int pos_close=data.indexOf(closeFrame,awal);
                if (pos_close<0){
                    // An open marker with no later close ends the scan, and that open produces no
                    // pair.
                    looping=false;
                }else{
                    awal=pos_close+closeFrame.length();
                    // The pair stores the start index of each marker, so for multi-character
                    // markers, finish points at the first character of the close marker.
                    PairInt pi=new PairInt(pos_open,pos_close);
                    list.add(pi);
                }
            }
            
        }
        return list;
    }

    // true if index lies strictly inside one of the pairs
    public static boolean isInBetween(int index,ArrayList<PairInt> pair){
        boolean hasil=false;
        // The pairs are scanned linearly, so each separator check costs one comparison per pair.
        for (PairInt pi:pair) {
            if (index>pi.start && index<pi.finish){
                return true;
            }
        }
        return hasil;
    }

    /**
     * Prints each part of the multi-character split in quotes, which makes the trailing empty
     * parts visible.
     */
    public static void main1(String[] args) {
        String test="Peaches1,*|Macon1,*|*|";
        String splitter="*|";
        String[] arr=split(test,splitter);
        for (int i=0;i<arr.length;i++) {
            System.out.println("'"+arr[i]+"'");
        }
    }

    public static void main(String[] args) {
        String test="Pears,(Philadelphia,PA),(Yellow,Dijkstra)";
        String openFrame="(";
        String separator=",";
        String closeFrame=")";
        // The pairs printed here are (6,22) and (24,40), the indices of each '(' and its matching
        // ')'.
        ArrayList<PairInt> list=getPairFrame(test,openFrame,closeFrame);
        for (int i=0;i<list.size();i++){
            PairInt pi=list.get(i);
            System.out.println("start :"+pi.getStart()+" , finish :"+pi.getFinish());
        }
        String[] arr=splitWithFrame(test,separator,openFrame,closeFrame);
        for (int i=0;i<arr.length;i++) {
            System.out.println("'"+arr[i]+"'");
        }
    }
}
