package com.galberio.nsio;

/**
 * The init steps of a GPSER link: the identification, then the nominal values.
 */
public class InitGPSER {

    byte[] step(int progress) {
        switch (progress) {
            case 0:
                return GPSER.getIdentification();
            case 1:
                return GPSER.GN;
            // No frame past step 1; Serial stops asking once progress reaches 2.
            default:
                return null;
        }
    }
}
