/*
 * Holds one cell of a score grid: its row and column, its score, and links to the left, upper and
 * upper-left neighbours that produced that score. A cell with no links ends a trace walk. The link
 * count is stored apart from the links, so whoever builds or edits a cell must set both together.
 */
package com.meltebex.alignment;

public class GACell {
    private GACell left;
    private GACell up;
    private GACell diag;
    private int value;
    private int row;
    private int col;
    /**
     * Number of non-null links as set by the caller; nothing here derives it from left, up or
     * diag.
     */
    private int numPrev ;

    public int getNumPrev() {
        return numPrev;
    }

    public void setNumPrev(int numPrev) {
        this.numPrev = numPrev;
    }

    public GACell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public GACell(int row, int col, int value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public GACell getDiag() {
        return diag;
    }

    public void setDiag(GACell diag) {
        this.diag = diag;
    }

    public GACell getLeft() {
        return left;
    }

    public void setLeft(GACell left) {
        this.left = left;
    }

    public GACell getUp() {
        return up;
    }

    public void setUp(GACell up) {
        this.up = up;
    }

    @Override
    public String toString() {
        return "Cell(" + row + ", " + col + "): value=" + value + "]";
    }

    /**
     * Equality uses position only, so two cells at the same row and column are equal whatever
     * their scores or links.
     */
    @Override

    public boolean equals(Object obj) {
        if (obj instanceof GACell) {
            GACell other = (GACell)obj;
            if (row == other.row &&
                    col == other.col) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
