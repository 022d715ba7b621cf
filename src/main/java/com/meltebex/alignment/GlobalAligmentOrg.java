/*
 * Computes a minimum-cost global alignment of two strings and prints the alignments reached by
 * repeatedly retracing the filled grid. doAligment fills the grid from the gap-scored first row
 * and column, and each cell links to every neighbour that gave its minimum. traceBack walks from
 * the bottom-right corner and counts links at each step instead of reading a stored count. After
 * each pass it removes one link from the last tie cell it met. doAligment must run before
 * printMatric or traceBack, since the cells are null until then.
 */
package com.meltebex.alignment;

import java.util.ArrayList;

/**
 * Simple Implementation Global Alignment
 */
public class GlobalAligmentOrg {
    String sequence1;
    String sequence2;
    String alignment1;
    String alignment2;
    int rowLength;
    int colLength;
    GACell[][] matric;
    /**
     * A gap costs the same as a mismatch; a match is free and the lowest total wins.
     */
    public final static int GAP_PENALTY = 2;
    public final static int UNMATCH_PENALTY = 2;
    public final static int MATCH_PENALTY = 0;
    ArrayList<GACell> listMultiPrevCell = new ArrayList();


    public String getSequence1() {
        return sequence1;
    }

    public void setSequence1(String sequence1) {
        this.sequence1 = sequence1;
    }

    public String getSequence2() {
        return sequence2;
    }

    public void setSequence2(String sequence2) {
        this.sequence2 = sequence2;
    }

    public String getAlignment1() {
        return alignment1;
    }

    public String getAlignment2() {
        return alignment2;
    }

    public GlobalAligmentOrg() {
    }

    public GlobalAligmentOrg(String sequence1, String sequence2) {
        this.sequence1 = sequence1.trim();
        this.sequence2 = sequence2.trim();
        // The extra row and column stand for the empty prefix, so cell (i, j) scores the first i
        // characters of sequence1 against the first j of sequence2.
        this.rowLength = this.sequence1.length() + 1;
        this.colLength = this.sequence2.length() + 1;
        matric = new GACell[rowLength][colLength];
    }

    private void initPenalty() {
        for (int i = 0; i < rowLength; i++) {
            // Edge cells cost one gap per skipped character, e.g. (3, 0) = 6, and have no links,
            // so trace walks end on them.
            matric[i][0] = new GACell(i, 0, i * GAP_PENALTY);
        }
        for (int j = 0; j < colLength; j++) {
            matric[0][j] = new GACell(0, j, j * GAP_PENALTY);
        }
    }

    public void doAligment() {
        initPenalty();
        for (int i = 1; i < rowLength; i++) {
            for (int j = 1; j < colLength; j++) {
                matric[i][j] = getValue(i, j);
            }
        }
    }

    /**
     * Fills one interior cell. Matching characters with diag 0, left 2 and up 2 give 0, 4 and 4,
     * so only diag is linked. A mismatch with diag 2, left 2 and up 4 gives 4, 4 and 6, which
     * links diag and left and adds the cell to listMultiPrevCell.
     */
    public GACell getValue(int row, int col) {
        GACell left = matric[row][col-1];
        GACell up = matric[row-1][col];
        GACell diag = matric[row-1][col-1];
        int v_match = MATCH_PENALTY;
        if(sequence1.charAt(row-1) != sequence2.charAt(col-1)) {
            v_match = UNMATCH_PENALTY;
        }
        int v_case1 = diag.getValue() + v_match;
        int v_case2 = left.getValue() + GAP_PENALTY;
        int v_case3 = up.getValue() + GAP_PENALTY;
        int v_min = getMin(v_case1, v_case2, v_case3);
        GACell cell = new GACell(row, col, v_min);
        int prevCount = 0;
        if(v_min == v_case1) {
            cell.setDiag(diag);
            prevCount ++;
        }
        if(v_min == v_case2) {
            cell.setLeft(left);
            prevCount ++;
        }
        if(v_min == v_case3) {
            cell.setUp(up);
            prevCount ++;
        }
        // No link count is stored on the cell; traceBack recounts the links itself.
        if(prevCount > 1) {
            listMultiPrevCell.add(cell);
        }
        return cell;
    }

    /**
     * Returns the smallest argument; some branch always holds, and on ties every candidate has the
     * same value.
     */
    public int getMin(int a, int b, int c) {
        int hasil = a;
        if(a <= b && a<=c) {
            hasil = a;
        } else if(b<=a && b <=c) {
            hasil = b;
        } else if(c<=a && c <=b) {
            hasil = c;
        }
        return hasil;
    }

    public void printMatric() {
        for (int i = 0; i < rowLength; i++) {
            for (int j = 0; j < colLength; j++) {
                if(j>0) {
                    System.out.print(",");
                }
                System.out.print(matric[i][j].getValue());
            }
            System.out.println();
        }
    }




    public void traceBack() {
        boolean stop = false;
        for(GACell cel : listMultiPrevCell) {
            System.out.println("Multi prev cel :" + cel.toString());
        }
        while(!stop) {
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            // Every pass restarts at the bottom-right corner on the grid as changed by earlier
            // cuts.
            GACell trace = matric[rowLength - 1][colLength -1];
            GACell prev = null;
            GACell multiPrev = null;
            // All links of the cell are counted, but only the last one taken is followed and
            // appended, up being checked after diag and left.
            while(trace.getLeft() != null || trace.getDiag() != null || trace.getUp() != null) {
                int prevCnt = 0;
                if(trace.getLeft()!=null) {
                    prev = trace.getLeft();
                    prevCnt ++;
                }
                if(trace.getDiag() != null) {
                    prev = trace.getDiag();
                    prevCnt ++;
                }
                if(trace.getUp() != null) {
                    prev = trace.getUp();
                    prevCnt ++;
                }
                // The conditional mixes String and char, so append receives an Object and writes
                // the character's text. A left step puts a gap in the first line, an up step puts
                // one in the second, and a diag step puts characters in both.
                sb1.append(prev == trace.getLeft() ? "-" : sequence1.charAt(trace.getRow() - 1));
                sb2.append(prev == trace.getUp() ? "-" : sequence2.charAt(trace.getCol() - 1));
                // Records the cell where the tie was, whose links are removed below.
                if(prevCnt>1) {
                    multiPrev = trace;
                    System.out.println("multi prev :" + multiPrev.toString());
                }
                trace = prev;
            }
            // Every interior cell keeps at least one link, so the walk ends on row 0 or column 0.
            // At most one of these loops then runs, pairing the leftover prefix with gaps.
            for(int i=trace.getRow();i>0;i--) {
                sb1.append(sequence1.charAt(i-1));
                sb2.append("-");
            }

            for(int j=trace.getCol();j>0;j--) {
                sb1.append("-");
                sb2.append(sequence2.charAt(j-1));
            }
            // Characters were appended from the end backwards, so reversing puts them in reading
            // order.
            System.out.println(sb1.reverse().toString());
            System.out.println(sb2.reverse().toString());
            // The outer loop ends only when a walk meets no tie. A tie cell has an up or a diag
            // link, so each pass removes one.
            if(multiPrev==null) {
                stop = true;
            } else {
                // Checking up before diag matches the walk's preference, so the link removed is
                // the one this pass followed at that cell.
                if(multiPrev.getUp() != null) {
                    multiPrev.setUp(null);
                } else if(multiPrev.getDiag() != null) {
                    multiPrev.setDiag(null);
                }
            }
        }
    }

    public static void main(String[] args) {
        GlobalAligmentOrg ga = new GlobalAligmentOrg("AGCCG", "ATCCG");
        ga.doAligment();
        ga.printMatric();
        ga.traceBack();
    }

}
