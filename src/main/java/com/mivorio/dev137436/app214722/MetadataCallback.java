package com.mivorio.dev137436.app214722;

/** Marks a task that reads track tags and hands them to a listener of its own (see MetadataLoaderTask). */
public interface MetadataCallback {
}
