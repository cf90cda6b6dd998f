/*
 * Declares the callbacks through which link and device state changes are reported, along with
 * manageAlarm for events carried as DefaultCommStatus.VUEvent with a flag for whether the event
 * occurred.
 */
package com.galberio.nsio;

public interface CommStatus
{
    public void commLost();
    public void commResumed();

    public void onBattery();
    public void onLine();
    public void batteryLow();
    public void batteryNotLow();
    public void batteryDepleted();
    public void batteryNormal();
    public void bypass();
    public void inverter();
    public void upsOverload();
    public void upsNorload();
    public void overtemperature();
    public void normaltemperature();
    public void upsLock();
    public void upsSBlock();
    public void upsFail();
    public void upsSuccess();
    
    public void alarmSENTR();
    public void endalarmSENTR();
    public void internalalarmSENTR();
    public void endinternalalarmSENTR();
    /**
     * IRSER calls commResumed on each complete reply. On each status reply it calls one of
     * irmsBlackout/endirmsBlackout and one of irmsOverload/endirmsOverload, so implementations see
     * repeated calls with no change of state.
     */
    public void irmsBlackout();
    public void endirmsBlackout();
    public void irmsOverload();
    public void endirmsOverload();
    
    public void powerOFF();
    public void powerON();
    
    public void solarWait();
    public void solarFault();
    public void solarPermanentFault();
    public void solarNormal();
    public void syncroBad();
    public void syncroGood();
    public void overloadT();
    public void loadnormalT();
    public void xtsFail();
    public void xtsGood();
    public void transActive();
    public void transNotActive();
    public void source1Bad();
    public void source1Good();
    public void source2Bad();
    public void source2Good();

    public void manageAlarm(DefaultCommStatus.VUEvent v, boolean occurred);
}
