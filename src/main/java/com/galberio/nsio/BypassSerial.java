package com.galberio.nsio;

import java.io.InputStream;
import java.io.OutputStream;

public class BypassSerial implements Runnable
{
	InputStream input;
	OutputStream output;
	
	static volatile boolean active;
	
	BypassSerial(InputStream input, OutputStream output)
	{
		super();
		this.input = input;
		this.output = output;
	}
	
	/**
	 * One thread per direction, transIn to upsOut and upsIn to transOut, each copying a byte at a
	 * time while active is set, until its streams fail.
	 */
	public static void start(InputStream transIn, OutputStream transOut, InputStream upsIn, OutputStream upsOut)
	{
		active = true;
		Thread t = new Thread(new BypassSerial(transIn, upsOut));
		Thread t2 = new Thread(new BypassSerial(upsIn, transOut));
		new Duplexer(transIn, transOut, upsIn, upsOut);

		t.start();
		t2.start();
	}
	
	/**
	 * The pump threads stop at their next loop turn, within one 100 ms sleep.
	 */
	public static void end()
	{
		active = false;
	}
	
	public void run()
	{
		while(active)
		{
			try
			{
				if (input.available() > 0)
				{
					output.write(input.read());
				}
				else 
				{
					Thread.sleep(100);
				}
			}
			catch (Exception e)
			{
				// A closed or failed port fails on every turn after: this direction stops.
				e.printStackTrace();
				return;
			}
		}
	}
}
