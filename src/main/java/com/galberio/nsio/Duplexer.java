/*
 * Relays bytes between two stream pairs only while the static duplex flag is set, checking every
 * 100 ms. run copies transIn to upsOut and Duplexer2 copies upsIn to transOut. transIn is static,
 * so duplex() and every run read the last constructed instance's stream.
 */
package com.galberio.nsio;

import java.io.InputStream;
import java.io.OutputStream;

public class Duplexer implements Runnable 
{
	static boolean duplex = false;

	static InputStream transIn;
	OutputStream transOut;
	InputStream upsIn;
	OutputStream upsOut;
	
	public Duplexer(InputStream transIn, OutputStream transOut, InputStream upsIn, OutputStream upsOut)
	{
		super();
		
		Duplexer.transIn = transIn;
		this.transOut = transOut;
		this.upsIn = upsIn;
		this.upsOut = upsOut;
	}
	
	static void duplex()
	{
		try
		{
			// Returns at once when transIn has nothing waiting; otherwise it raises duplex and
			// blocks until another thread clears it.
			if (transIn.available() == 0) return;
			duplex = true;
			while (duplex )Thread.sleep(100);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//from trans
	public void run()
	{
		while(true)
		{
			try
			{
				Thread.sleep(100);
				if (duplex) upsOut.write(transIn.read());
			}
			catch(Exception e){}
		}
	}
	
	class Duplexer2 implements Runnable 
	{
		//from ups
		public void run()
		{
			while(true)
			{
				try
				{
					Thread.sleep(100);
					if (duplex) transOut.write(upsIn.read());
				}
				catch(Exception e){}
			}
		}
	}
}
