// Stand-in for the progress interface of the outside beldetia library, taken by the stand-ins
// that run long jobs.
package beldetia.util;

public interface ProgressWriter {
    boolean isCanceled();
    void setMaximum(int max);
    void setProgress(int progress);
    void setNote(String note);
}
