package com.mylhyl.acp;

import java.util.List;

/** Replacement for the permission library com.mylhyl.acp, which no registry serves. */
public interface AcpListener {

    void onGranted();

    void onDenied(List<String> permissions);
}
