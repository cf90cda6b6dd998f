package com.fenlavan.shell.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemInputStream extends InputStream

{

	
	/** One reader for every line, so what it reads ahead is kept for the next readLine. */
	private final BufferedReader myInput = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * The argument is ignored; every read goes to System.in.
	 */
	public SystemInputStream(InputStream in){

	

	}

	public int read() throws IOException{

		return System.in.read();

		

	}

	public String readLine()throws IOException{
		return(myInput.readLine());

	}
}
