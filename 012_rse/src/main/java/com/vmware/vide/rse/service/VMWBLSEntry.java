/*
 * Parses one line of "ls -l" output into a permission string, owner, group, size, raw date text
 * and file name by walking space-separated fields. Size and date are converted only when their
 * getters are called, and getFileAttr bundles everything into a vIDEFileService.MinFileATTR.
 * Entries sort by file name.
 */
package com.vmware.vide.rse.service;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VMWBLSEntry implements Comparable {
    private String filename;
    private String permission;
    private String uid;
    private String gid;
    private String size;
    private String mtime;

    /**
     * Each field is found by locating the next space and skipping runs of spaces. A line with too
     * few fields makes charAt or substring throw, which list catches.
     */
    VMWBLSEntry(String line) {
	boolean isSpecial = false;
	int pos = line.indexOf(' ');
	permission = line.substring(0, pos);

	// skip whitespace.
	while (line.charAt(pos++) == ' ');
	pos--;
	
	// A permission string starting with b or c marks a block or character device.
	if (permission.startsWith("b") || permission.startsWith("c"))
		isSpecial = true;

	// Steps over the link-count field without storing it.
	pos = line.indexOf(' ', pos);
	// skip whitespace.
	while (line.charAt(pos++) == ' ');
	pos--;

	int next = line.indexOf(' ', pos); 
	uid = line.substring(pos, next);

	// skip whitespace.
	while (line.charAt(next++) == ' ');
	next--;

	pos = line.indexOf(' ', next);
	gid = line.substring(next, pos);

	// skip whitespace
	while (line.charAt(pos++) == ' ');
	pos--;
	if(isSpecial) { 
		// device files have no size field; skip the two fields in its place
		size = "0";
	
		next = line.indexOf(' ', pos);
		// skip whitespace
		while (line.charAt(next++) == ' ');
		next--;

		next = line.indexOf(' ', next);
		// skip whitespace
		while (line.charAt(next++) == ' ');
		next--;

	} else {
		next = line.indexOf(' ', pos);
		size = line.substring(pos, next);

		// skip whitespace.
		while (line.charAt(next++) == ' ');
		next--;

	}
	// Here next marks the date start. Month, day and time-or-year are stepped over so mtime holds
	// e.g. "Jan  5 12:34". For a symbolic link, filename keeps ls's " -> target" suffix.
	pos = line.indexOf(' ', next);
	
	// skip whitespace
	while (line.charAt(pos++) == ' ');
	pos--;

	pos = line.indexOf(' ', pos);
	
	// skip whitespace
	while (line.charAt(pos++) == ' ');
	pos--;

	pos = line.indexOf(' ', pos);
	mtime = line.substring(next, pos);
	
	// skip whitespace
	while (line.charAt(pos++) == ' ');
	pos--;
	filename = line.substring(pos);

    }

    public String getFilename() {
	return filename;
    }

    public String getPermissionsString() {
	return permission;
    }

    public String getUId() {
	return uid;
    }

    public String getGId() {
	return gid;
    }

    public long getSize() {
	return Long.parseLong(size);
    }

    /**
     * When the third token has a colon it is a time, so the year is set to the current one and
     * moved back one year if that date is in the future. E.g. "Dec 30 10:00" read in January
     * becomes last December. An unparseable date returns 0.
     */
    public long getMtime() {
	String[] array = mtime.split("\\s+");
	DateFormat df;
	if (array[2].indexOf(':') > 0)
	    df = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
	else
	    df = new SimpleDateFormat("MMM dd yyyy", Locale.ENGLISH);

	Date date = null;
	try {
	    date = df.parse(array[0] + " " + array[1] + " " + array[2]);
	    if (array[2].indexOf(':') > 0) {
		Date now = new Date();
		date.setYear(now.getYear());
		if (date.after(now))
		    date.setYear(now.getYear() - 1);
	    }

	} catch (ParseException e) {
	    e.printStackTrace();
	    return 0;
	}

	return date.getTime();
    }

    boolean isLink() {
	return permission.startsWith("l");
    }

    boolean isDir() {
	return permission.startsWith("d");
    }

    public vIDEFileService.MinFileATTR getFileAttr() {
	return new vIDEFileService.MinFileATTR(isDir(), isLink(), getMtime(), getSize(), getPermissionsString(), getUId(), getGId());
    }

    /**
     * Orders by file name only; comparing with any other type throws ClassCastException.
     */
    public int compareTo(Object o) throws ClassCastException {
	if (o instanceof VMWBLSEntry)
	    return filename.compareTo(((VMWBLSEntry) o).getFilename());
	throw new ClassCastException("Not a VMWBLSEntry.");
    }
}
