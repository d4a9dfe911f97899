// Stand-in for the print spooler behind PrintManager under Robolectric, where no print service
// exists: print keeps each job, so that it can be seen.
package com.calrodor.calllogapp.shadows;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** A job handed to the spooler. */
  public static final class Job {
    public final String name;
    public final PrintDocumentAdapter adapter;
    public final PrintAttributes attributes;

    Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      this.name = name;
      this.adapter = adapter;
      this.attributes = attributes;
    }
  }

  private static final List<Job> JOBS = new ArrayList<>();

  @Implementation
  protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
    JOBS.add(new Job(printJobName, documentAdapter, attributes));
    return null;
  }

  public static List<Job> getJobs() {
    return JOBS;
  }

  @Resetter
  public static void reset() {
    JOBS.clear();
  }
}
