/*
 * Builds a text table of project and log rows with a row-number column, plus Status and Filter
 * columns chosen at construction. The constructor writes the header; addEntryToTable appends rows
 * and toString renders everything added so far.
 */
package com.vmware.vide.vlogbrowser.cli;

import org.nocrala.tools.texttablefmt.BorderStyle;
import org.nocrala.tools.texttablefmt.CellStyle;
import org.nocrala.tools.texttablefmt.ShownBorders;
import org.nocrala.tools.texttablefmt.Table;

/**
 * Prints log file entries as a text table
 */
public class LogFileResultPrinter 
{		
	private Table table = null;
	private static final CellStyle RIGHT_STYLE =
			new CellStyle(CellStyle.HorizontalAlign.RIGHT);
	private static final CellStyle CENTER_STYLE =
			new CellStyle(CellStyle.HorizontalAlign.CENTER);
    private Integer index = new Integer(0);
    private boolean includeState;
    private boolean includeFilter;
	
	public LogFileResultPrinter(boolean includeState, boolean includeFilter) {
	    this.includeState = includeState;
	    this.includeFilter = includeFilter;
		createTable();
	}
	
	private void createTable() {
	    // Three fixed columns (number, Project, Log) plus one per enabled option gives 3 to 5
	    // columns; widths and header cells follow that same order.
	    int colCount = 3;
	    
	    if (this.includeState) {
	        colCount++;
	    }
	    if (this.includeFilter) {
	        colCount++;
	    }
		table = new Table(colCount, BorderStyle.CLASSIC_WIDE, 
				ShownBorders.HEADER_AND_COLUMNS );

		int idx = 0;
		// Each call sets the minimum and maximum width of the next column; idx advances only for
		// the columns that are enabled.
		table.setColumnWidth(idx++, 3, 5);
		table.setColumnWidth(idx++, 8, 50);
		table.setColumnWidth(idx++, 9, 50);
		if (this.includeState) {
		    table.setColumnWidth(idx++, 9, 9);			
		}
		if (this.includeFilter) {
		    table.setColumnWidth(idx++, 6, 20);			
		}
		
		table.addCell("", CENTER_STYLE);
		table.addCell("Project", CENTER_STYLE);
		table.addCell("Log", CENTER_STYLE);
		if (this.includeState) {
		    table.addCell("Status", CENTER_STYLE);			
		}
		if (this.includeFilter) {
		    table.addCell("Filter", CENTER_STYLE);			
		}
	}
	
	public void addEntryToTable(String project, String log, String status, String filter) 
	{		
        // Row numbers start at 0 and rise by one per row; status or filter is dropped when its
        // column is disabled, keeping each row's cell count equal to the column count.
        table.addCell(index.toString());
        index++;
		table.addCell(project);
		table.addCell(log);
		if (this.includeState) {
		    table.addCell(status, RIGHT_STYLE);
		}
		if (this.includeFilter) {
		    table.addCell(filter, RIGHT_STYLE);
		}
	}
	
	@Override
	public String toString() {
		return table.render();
	}
}
