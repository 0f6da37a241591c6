package com.talbera.bizlibrary.utils.permission;

/**
 * Which media PermissionMgr.checkAndGetMediaPermission asks to read.
 */
public enum PerMissionMedIAType {
    ALL, IMAGES, VIDEO, AUDIO
}
