package com.talbera.basic.listener

/** Handed to ScanFileHelper's scans; the found files land in DataManager's local-file table. */
interface ScanCallBack
