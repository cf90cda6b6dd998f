/*
 * Polls a JSON file every 500 ms and turns each parsed VirtualUps into the program's current UPS
 * state. Byte-array fields are filled from their string counterparts, and the boolean flags are
 * packed into five STATUSCODE entries of four bits each. The object is then published as NetMan.u
 * and handed to dcs. dcs receives one transition call per condition on every pass, and the pass
 * ends by calling NetMan.sstring, updateValues and feeding the watchdog. Any listed exception is
 * logged and polling goes on.
 */
package com.galberio.nsio;

import com.fenlavan.system.TINIOS;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.galberio.NetMan;
import com.galberio.data.VirtualUps;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedMemoryConsumer implements Runnable {

	final static Logger logger = LoggerFactory.getLogger(SharedMemoryConsumer.class);
        /**
         * One status tracker that lives across all polls; it gets the newest VirtualUps through
         * setVU on each pass.
         */
        DefaultCommStatus dcs = new DefaultCommStatus(null);
	
	@Override
	public void run() {
            logger.warn("Starting JSON SMC");
                
            Gson gson = new Gson(); 
            
            while (true) {
                try {
                    Thread.sleep(500);
                    VirtualUps vu;
                    try (FileReader r = new FileReader("/var/log/vu.json")) { vu = gson.fromJson(r, VirtualUps.class); }
                    // An empty file, while it is being written, gives no reading: the next poll tries again.
                    if (vu == null) continue;
                    // getBytes uses the platform default charset, so the byte fields depend on
                    // that charset for characters outside ASCII.
                    vu.FACTORY_SN = vu.TESTNUMBERJ.getBytes();
                    vu.TESTNUMBER = vu.TESTNUMBERJ.getBytes();
                    vu.UPSMODEL = vu.UPSMODELJ.getBytes();
                    vu.UPSSWVERSION = vu.UPSSWVERSIONJ.getBytes();
                    // All five entries are zeroed first, so only the bits ORed in below are set,
                    // whatever the JSON held. Each entry uses the weights 8, 4, 2 and 1; with
                    // OUTPUTPOWERED and BATTERYLOW set, entry 0 becomes 9.
                    vu.STATUSCODE[0] = 0;
                    vu.STATUSCODE[1] = 0;
                    vu.STATUSCODE[2] = 0;
                    vu.STATUSCODE[3] = 0;
                    vu.STATUSCODE[4] = 0;      
                    vu.STATUSCODE[0] |= vu.OUTPUTPOWERED?8:0;
                    vu.STATUSCODE[0] |= vu.UPSLOCK?4:0;
                    vu.STATUSCODE[0] |= vu.BATTERYWORK?2:0;
                    vu.STATUSCODE[0] |= vu.BATTERYLOW?1:0;
                    // The bypass bits come from alarm state held by dcs, not from a field of vu,
                    // and are read before setVU and checkStatus run on this pass.
                    vu.STATUSCODE[1] |= dcs.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS)?8:0;
                    // LINEINTERACTIVE sets 12, which is both 8 and 4, so it also sets the bit
                    // ON_BYPASS uses. With BOOSTACT also set, entry 1 becomes 14.
                    vu.STATUSCODE[1] |= vu.LINEINTERACTIVE?12:0;
                    vu.STATUSCODE[1] |= vu.BOOSTACT?2:0;
                    vu.STATUSCODE[1] |= vu.BUCKACT?1:0;
                    vu.STATUSCODE[2] |= dcs.hasAlarm(DefaultCommStatus.VUEvent.BYPASS_BAD)?8:0;
                    vu.STATUSCODE[2] |= vu.BATTERYCHARGING?4:0;
                    vu.STATUSCODE[2] |= vu.BATTERYCHARGED?2:0;
                    vu.STATUSCODE[2] |= vu.REPLACEBATTERY?1:0;
                    vu.STATUSCODE[3] |= vu.SHUTDOWNACTIVE?8:0;
                    vu.STATUSCODE[3] |= vu.SHUTDOWNIMMIN?4:0;
                    vu.STATUSCODE[3] |= vu.TESTINPROGRESS?2:0;
                    vu.STATUSCODE[3] |= vu.BEEPERON?1:0;
                    // Bit 8 is set if UPSFAILURE is true, or else if dcs reports a high-level
                    // fault, or else a high-level anomaly. An anomaly alone sets this bit, but it
                    // does not lead to upsFail below.
                    vu.STATUSCODE[4] |= vu.UPSFAILURE?8:dcs.hasFaultHighLevel()?8:dcs.hasAnomalyHighLevel()?8:0;
                    vu.STATUSCODE[4] |= vu.ALARMOVERLOAD?4:0;
                    vu.STATUSCODE[4] |= vu.ALARMTEMPERATUR?2:0;

                    // The object is published before dcs is updated, so a reader of NetMan.u can
                    // see it before the transition calls below have run.
                    NetMan.u = vu;
                    dcs.setVU(vu);
                    dcs.checkStatus();
                    
                    // Each condition calls exactly one of a pair of methods on every pass, so dcs
                    // is told the current state whether or not it changed.
                    if (vu.OUTPUTPOWERED)
                        dcs.powerON();
                    else
                        dcs.powerOFF();
                    
                    if (vu.UPSLOCK)
                        dcs.upsLock();
                    else
                        dcs.upsSBlock();
                        
                    if (vu.BATTERYWORK)
                        dcs.onBattery();
                    else
                        dcs.onLine();
                        
                    if (vu.BATTERYLOW)
                        dcs.batteryLow();
                    else
                        dcs.batteryNotLow();
                        
                    if (dcs.hasAlarm(DefaultCommStatus.VUEvent.ON_BYPASS))
                        dcs.bypass();
                    else
                        dcs.inverter();
                        
                    if (vu.REPLACEBATTERY)
                        dcs.batteryDepleted();
                    else
                        dcs.batteryNormal();
                        
                    // Only a failure flag or a high-level fault selects upsFail; a high-level
                    // anomaly alone does not.
                    if (vu.UPSFAILURE || dcs.hasFaultHighLevel())
                        dcs.upsFail();
                    else
                        dcs.upsSuccess();
                        
                    if (vu.ALARMOVERLOAD)
                        dcs.upsOverload();
                    else
                        dcs.upsNorload();
                        
                    if (vu.ALARMTEMPERATUR)
                        dcs.overtemperature();
                    else
                        dcs.normaltemperature();
                    
                    NetMan.sstring();
                    vu.updateValues();
                    // Fed only when a full pass completes. A null parse, which takes the continue,
                    // or any caught exception leaves it unfed for that poll.
                    TINIOS.feedDeviceCommWatchdog();
                } catch (FileNotFoundException ex) {
                    logger.error(null, ex);
                } catch (JsonSyntaxException ex) {
                    logger.error(null, ex);
                } catch (JsonIOException ex) {
                    logger.error(null, ex);
                } catch (InterruptedException ex) {
                    logger.error(null, ex);
                } catch (IOException ex) {
                    logger.error(null, ex);
                }                        
            }
	}
}
