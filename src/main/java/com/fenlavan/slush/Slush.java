/*
 * Works out and caches the system and application version strings from files on disk. It brings up
 * the network by retrying TININet.init until that succeeds, then sends Wake-on-LAN requests to up
 * to eight configured machines. SLUSH_VERSION and APP_VERSION hold the built-in value until
 * getSystemVersion has read the on-disk version.
 */
package com.fenlavan.slush;

import com.fenlavan.tininet.TININet;
import com.galberio.NetMan;
import com.galberio.data.WakeOnLanEntry;
import com.galberio.setup.ConfigDB;
import com.galberio.setup.Configuration;
import com.galberio.system.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Slush {
	private static String SYSTEM_VERSIONs=null;
	public static byte[] SYSTEM_VERSION;
	public static byte[] APP_VERSION = "04.07.001".getBytes();
	
	

	static void setSystemVersion(String v){
		SYSTEM_VERSIONs = "SysVer. " + v;
		SYSTEM_VERSION = v.getBytes();
	}
	/**
	 * Reads /systemversion only while SYSTEM_VERSIONs is null; if the read throws before
	 * setSystemVersion runs, it stays null and the next call tries again.
	 */
	public static String getSystemVersion(){
		FileInputStream in = null;
		
		if(SYSTEM_VERSIONs == null){
			try{
				in = new FileInputStream(new File("/systemversion"));

				byte[] b = new byte[in.available()];
				in.read(b);			
				setSystemVersion(new String(b));
				File fver = new File("/var/log/version");

				if(fver.exists()){
					
					// The nine-byte template is overwritten only as far as the file is read: 9
					// bytes when /var/log/version_md5 exists, otherwise 5. A file starting with
					// 04.08 and no md5 file therefore gives 04.08.000.
					APP_VERSION = "00.00.000".getBytes();
					try (FileInputStream vin = new FileInputStream(fver)) { vin.read(APP_VERSION, 0, new File("/var/log/version_md5").exists() ? 9 : 5); }
					SLUSH_VERSION = "AppVer. " + new String(APP_VERSION);
				}else{
					// Without a version file, records the built-in nine-byte APP_VERSION so that
					// later runs read it back.
					try (FileOutputStream vout = new FileOutputStream(fver)) { vout.write(APP_VERSION, 0, 9); }
					SLUSH_VERSION = "AppVer. " + new String(APP_VERSION);
				}
				NetMan.logger.info(SLUSH_VERSION);
				try (FileOutputStream jout = new FileOutputStream(new File("/var/log/java_version"))) { jout.write(BuildInfo.v.getBytes()); }
			}
			catch(Exception ex){ NetMan.logger.error(null,ex); }
			finally {

				try {
					in.close();
				} catch (Exception ex) { NetMan.logger.error(null,ex); }
			}
		}
		return SYSTEM_VERSIONs;
	}
	
	
	
	
	
	/**
	 * Set from the built-in APP_VERSION when the class loads, which works because APP_VERSION is
	 * declared above; getSystemVersion replaces it.
	 */
	public static String SLUSH_VERSION = "AppVer. " + new String(Slush.APP_VERSION); 	
	static WakeOnLanEntry wakeOnLanEntries[];
	public static void initializeNetwork() throws Exception {
		boolean notInitialized=true;
		// Blocks the caller, retrying once a minute until TININet.init returns without throwing;
		// Wake-on-LAN starts only after that.
		while(notInitialized) {
			try {
				TININet.init();
				notInitialized=false;
			} catch(Exception e) {
				NetMan.logger.info("Network NOT ready, retrying...");
				Thread.sleep(60000);
			}
		}
		wakeonlan();
		NetMan.logger.info("Network initialized!");
	}
	

	public static void wakeonlan() {	

		if(!Configuration.isEnabledWakeOnLan()) {
			System.out.println("WakeOnLan not enabled!");
			return;
		}

		// Entries are built only on the first call, so later changes to the wol_mac or wol_delay
		// settings are not picked up.
		if(wakeOnLanEntries==null) {
			String mac;
			ArrayList<WakeOnLanEntry> list = new ArrayList<WakeOnLanEntry>();
			for(int i=1;i<9;i++) {
				mac=ConfigDB.get("wol_mac" + i);

				try {
					mac = mac.trim();
					// Accepts only values of at least 17 characters made of hex digits and colon,
					// dot or dash separators, as in 00:11:22:33:44:55. A delay that
					// ConfigDB.getInt rejects with IOException stays 0.
					if(mac.length() >= 17 && mac.matches("[0-9A-Fa-f:.-]+")) {
						int delay = 0;
						try {
							delay = ConfigDB.getInt("wol_delay" + i);
						} catch(IOException e) {
							
						}
						list.add(new WakeOnLanEntry(mac.getBytes(),delay));
					}
				} catch(Exception e) {
					NetMan.logger.error("Error in reading entry {} in wakeonlan configuration",i);
				}
			}
			wakeOnLanEntries = list.toArray(new WakeOnLanEntry[list.size()]);
		}
		// Runs in a background thread so the caller does not wait. Each entry gets five wol runs
		// 500 ms apart, then the thread sleeps that entry's delay in milliseconds before moving
		// on.
		new Thread(new Runnable() {
			public void run() {
				try {
					System.out.println("len "+wakeOnLanEntries.length);
					for (int i=0;i<wakeOnLanEntries.length;i++) {

						for(int j=0;j<5;j++) {
						System.out.println("sending wol");
						Utils.startShellProcess("/run/netman/extra/bin/wol " + new String(wakeOnLanEntries[i].mac));
						Thread.sleep(500);
						NetMan.logger.info("Sent Wake-on-lan {}",new String(wakeOnLanEntries[i].mac));
						}
						Thread.sleep(wakeOnLanEntries[i].delay);
					}
				} catch (Exception e) {
					NetMan.logger.error(null,e);
				}
			};
		}).start();
	}

}
