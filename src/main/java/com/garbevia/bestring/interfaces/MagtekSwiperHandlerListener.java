package com.garbevia.bestring.interfaces;

/**
 * Classes that implement this interface can listen for data swiped with a Magtek card reader.
 *
 */
public interface MagtekSwiperHandlerListener {

    /**
     * receives card reader data swiped by the user
     * @param cardData
     */
    public void receivedDataFromMagtekSwiper(String cardData, String ksn, String track2);

}
