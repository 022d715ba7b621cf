/*
 * Computes a minimum-cost global alignment of two strings and prints each optimal alignment it
 * reaches by retracing tied choices. doAligment fills the grid row by row, starting from the
 * gap-scored first row and column. Each cell links to every neighbour that gave its minimum, and
 * tie cells are also collected in a list. traceBack then walks the links from the bottom-right
 * corner, printing one alignment per pass and cutting one tied link after each pass. doAligment
 * must run before printMatric or traceBack, since the cells are null until then.
 */
package com.meltebex.alignment;

import java.util.ArrayList;

/**
 * Simple Implementation Global Alignment
 */
public class GlobalAligment {
    String sequence1;
    String sequence2;
    String alignment1;
    String alignment2;
    int rowLength;
    int colLength;
    GACell[][] matric;
    /**
     * These are costs, so the smallest total wins: a match costs nothing and a gap costs twice a
     * mismatch.
     */
    public final static int GAP_PENALTY = 4;
    public final static int UNMATCH_PENALTY = 2;
    public final static int MATCH_PENALTY = 0;
    /**
     * Cells with more than one minimum link, filled by getValue and printed by traceBack.
     */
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

    public GlobalAligment() {
    }

    public GlobalAligment(String sequence1, String sequence2) {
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
            // Edge cells cost one gap per skipped character, e.g. (3, 0) = 12, and get no links,
            // so a trace walk stops on them.
            matric[i][0] = new GACell(i, 0, i * GAP_PENALTY);
        }
        for (int j = 0; j < colLength; j++) {
            matric[0][j] = new GACell(0, j, j * GAP_PENALTY);
        }
    }

    public void doAligment() {
        initPenalty();
        // Row-major order makes the left, upper and diagonal cells ready before each cell reads
        // them.
        for (int i = 1; i < rowLength; i++) {
            for (int j = 1; j < colLength; j++) {
                matric[i][j] = getValue(i, j);
            }
        }
    }

    /**
     * Scores one interior cell from its three neighbours. With a mismatch, diag 4, left 2 and up
     * 6, the cases give 6, 6 and 10. The minimum 6 then links both diag and left, numPrev is 2 and
     * the cell joins the tie list.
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
        cell.setNumPrev(prevCount);
        if(prevCount > 1) {
            listMultiPrevCell.add(cell);
        }
        return cell;
    }

    /**
     * Returns the smallest of the three; one branch always holds, and on ties every candidate has
     * the same value.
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
            GACell trace = matric[rowLength - 1][colLength -1];
            GACell prev = null;
            GACell multiPrev = null;
            while(trace.getLeft() != null || trace.getDiag() != null || trace.getUp() != null) {
                // Keeps the last multi-link cell on this path, the start cell included, which is the
                // one nearest the top-left.
                if (trace.getNumPrev() > 1) {
                    multiPrev = trace;
                    System.out.println("multi prev :" + multiPrev.toString());

                }
                // The walk prefers left over diag and diag over up.
                if(trace.getLeft()!=null) {
                    sb1.append("-");
                    sb2.append(sequence2.charAt(trace.getCol() - 1));
                    prev = trace.getLeft();
                } else if(trace.getDiag() != null) {
                    sb1.append(sequence1.charAt(trace.getRow() - 1));
                    sb2.append(sequence2.charAt(trace.getCol() - 1));
                    prev = trace.getDiag();
                } else if(trace.getUp() != null) {
                    sb1.append(sequence1.charAt(trace.getRow() - 1));
                    sb2.append("-");
                    prev = trace.getUp();

                }
                trace = prev;
                System.out.println(trace.toString());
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
            if(multiPrev==null) {
                stop = true;
            } else {
                // drop the branch already taken so the next pass follows another one
                if(multiPrev.getLeft() != null) {
                    multiPrev.setLeft(null);
                    multiPrev.setNumPrev(multiPrev.getNumPrev() -1);
                } else if(multiPrev.getDiag() != null) {
                    multiPrev.setDiag(null);
                    multiPrev.setNumPrev(multiPrev.getNumPrev() -1);
                }
            }
        }
    }

    public static void main(String[] args) {
        GlobalAligment ga = new GlobalAligment("ATTGACCTGA", "ATCCTGA");
        ga.doAligment();
        ga.printMatric();
        ga.traceBack();
    }

}
