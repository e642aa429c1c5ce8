/*
 * Holds a page of SalesReturn rows with num, page and an int more value.
 */
package com.evneren.app.type;

import java.util.ArrayList;

public class SalesReturnType {
    public String num;
    public int page;
    public int more;
    public ArrayList<SalesReturn> items;
}
