package com.obdano.distro.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's print spooler: Robolectric's PrintManager has no print service and drops the job,
 * so this one keeps each submitted job for a test to read.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;

        Job(String name, PrintDocumentAdapter adapter) {
            this.name = name;
            this.adapter = adapter;
        }
    }

    private static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter));
        return null;
    }

    public static List<Job> getJobs() {
        return jobs;
    }

    @Resetter
    public static void reset() {
        jobs.clear();
    }
}
