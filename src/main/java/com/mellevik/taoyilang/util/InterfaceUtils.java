/*
 * Holds a callback interface whose one method receives an id and a next id.
 */
package com.mellevik.taoyilang.util;

public class InterfaceUtils {
    public interface ArriveClickCallBack {
        void submitArriveStation(int id, int nextId);
    }
}
