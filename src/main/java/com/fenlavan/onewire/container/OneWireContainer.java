/*
 * Wraps a one-wire device identified by a file whose name holds a two-character family code, a
 * separator and an address. It answers name and family lookups from that file and checks presence
 * by handing the object to OWFSAdapter.exists. Nothing here opens the public RandomAccessFile and
 * FileOutputStream fields, so they stay null until something else assigns them.
 */
package com.fenlavan.onewire.container;

import com.galberio.OneWire.OWFSAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

public class OneWireContainer implements Serializable {
	File file;
	public RandomAccessFile readTemp;
	public RandomAccessFile getADVoltageA;
	public RandomAccessFile getADVoltageB;
	public RandomAccessFile getADVoltageC;
	public RandomAccessFile getADVoltageD;
	public RandomAccessFile getHumidity;
	public RandomAccessFile isPowerSupplied;
	public RandomAccessFile getLatchState;
	public FileOutputStream setLatchState;	
	public RandomAccessFile exists;	
	String family, id;
	
	public OneWireContainer() {
		
	}
	// family is the first two characters of the file name
	public OneWireContainer(File file) {
		this.file= file;
		this.family = file.getName().substring(0,2);
	}
	// file name is built as "family.id"
	public OneWireContainer(String family,String id) {
		this.family=family;
		this.id=id;
		this.file = new File(family+"."+id);
	}	
	public String getID() {
		return id;
	}
	public  boolean instanceOf(String family) {
		return family.equals(this.family);
	}
	public String getFileName() {
		return file.getName();
	}
	public String getFilePath() {
		return file.getPath();
	}
	public String getAddressAsString() {		
		// Drops the family code and the separator, so a name of 28.0A1B yields 0A1B.
		return file.getName().substring(3);
	}
	public boolean isPresent() {
		return OWFSAdapter.exists(this);
	}
}
