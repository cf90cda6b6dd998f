package com.fenlavan.shell.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemInputStream extends InputStream

{

	

	/**
	 * The argument is ignored; every read goes to System.in.
	 */
	public SystemInputStream(InputStream in){

	

	}

	public int read() throws IOException{

		return System.in.read();

		

	}

	public String readLine()throws IOException{
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader myInput = new BufferedReader(isr);
		return(myInput.readLine());

	}
}
