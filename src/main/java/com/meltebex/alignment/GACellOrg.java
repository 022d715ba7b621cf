/*
 * Holds one cell of a score grid: its row and column, its score, and links to the left, upper and
 * upper-left neighbours that produced that score, any of which may stay null. No link count is
 * stored, so a reader must count the non-null links itself.
 */
package com.meltebex.alignment;

public class GACellOrg {
    private GACellOrg left;
    private GACellOrg up;
    private GACellOrg diag;
    private int value;
    private int row;
    private int col;

    /**
     * This constructor leaves value at zero; both constructors leave every link null.
     */
    public GACellOrg(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public GACellOrg(int row, int col, int value) {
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


    public GACellOrg getDiag() {
        return diag;
    }

    public void setDiag(GACellOrg diag) {
        this.diag = diag;
    }

    public GACellOrg getLeft() {
        return left;
    }

    public void setLeft(GACellOrg left) {
        this.left = left;
    }

    public GACellOrg getUp() {
        return up;
    }

    public void setUp(GACellOrg up) {
        this.up = up;
    }

    @Override
    public String toString() {
        return "Cell(" + row + ", " + col + "): value=" + value + "]";
    }

    /**
     * Position alone decides equality; value and links are ignored.
     */
    @Override

    public boolean equals(Object obj) {
        if (obj instanceof GACellOrg) {
            GACellOrg other = (GACellOrg) obj;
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
