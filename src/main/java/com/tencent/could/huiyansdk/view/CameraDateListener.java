/*
 * Marker interface with no methods; its implementations are cast to FaceFragmentCallback.
 */
package com.tencent.could.huiyansdk.view;

public interface CameraDateListener {

}
