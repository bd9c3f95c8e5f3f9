/*
 * Worker threads store text, note, maximum and progress in volatile fields, and each change posts
 * a refresh to the event thread. There the dialog is created on the first refresh that meets the
 * popup test, and updated on later ones. close sets a flag that stops any refresh still waiting
 * and queues disposal of the dialog. The Cancel button only sets canceled, which the worker must
 * poll through isCanceled.
 */
package beldetia.jchem.gui;

import beldetia.util.ProgressWriter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Progress window in the manner of javax.swing.ProgressMonitor: it pops up once the work has
 * run for millisToPopup and is not near its end by millisToDecideToPopup. Every method may be
 * called off the event thread; the window is made and changed on the event thread. With no
 * display nothing is shown.
 */
public class ProgressReporter implements ProgressWriter {

    private final Component parent;
    private final boolean cancelable;
    /**
     * All popup timing is measured from construction, not from the first update.
     */
    private final long start = System.currentTimeMillis();
    private final long millisToDecideToPopup;
    private final long millisToPopup;
    /**
     * These fields are volatile because worker threads write them while the event thread reads
     * them.
     */
    private volatile boolean canceled;
    private volatile boolean closed;
    private volatile String text;
    private volatile String note;
    private volatile int maximum = 100;
    private volatile int progress;
    /**
     * The dialog and its parts are created and touched only on the event thread, inside the posted
     * lambdas.
     */
    private JDialog dialog;
    private JLabel textLabel;
    private JLabel noteLabel;
    private JProgressBar bar;

    public ProgressReporter(Component parent, String text, String note, boolean cancelable,
                    long millisToDecideToPopup, long millisToPopup) {
        this.parent = parent;
        this.text = text;
        this.note = note;
        this.cancelable = cancelable;
        this.millisToDecideToPopup = millisToDecideToPopup;
        this.millisToPopup = millisToPopup;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    public void close() {
        // closed is set before disposal is queued, so an update lambda that runs after this
        // returns without creating a dialog.
        closed = true;
        SwingUtilities.invokeLater(() -> {
            if (dialog != null) {
                dialog.dispose();
            }
        });
    }

    public void reset() {
        progress = 0;
        note = "";
        update();
    }

    @Override
    public void setMaximum(int maximum) {
        this.maximum = maximum;
        update();
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
        update();
    }

    @Override
    public void setNote(String note) {
        this.note = note;
        update();
    }

    public void setText(String text) {
        this.text = text;
        update();
    }

    private void update() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        long elapsed = System.currentTimeMillis() - start;
        // Pops up only after millisToDecideToPopup, while progress is below maximum, and when no
        // progress has been reported yet or the estimated total time elapsed * maximum / progress
        // reaches millisToPopup. For example, at 600 ms with 20 of 100 the estimate is 3000 ms, so
        // it pops up at a 500 ms threshold. When only setNote is called, progress stays 0 and the
        // window appears once the decide time has passed.
        boolean popup = elapsed >= millisToDecideToPopup && progress < maximum
                && (progress <= 0 || elapsed * maximum / progress >= millisToPopup);
        SwingUtilities.invokeLater(() -> {
            // The test applies only before creation; once the dialog exists it is refreshed on
            // every update until closed.
            if (closed || (dialog == null && !popup)) {
                return;
            }
            if (dialog == null) {
                createDialog();
            }
            textLabel.setText(text);
            noteLabel.setText(note);
            // A maximum of 0 or less is raised to 1 for the bar.
            bar.setMaximum(Math.max(maximum, 1));
            bar.setValue(progress);
        });
    }

    private void createDialog() {
        // The owner is the parent itself if it is a window, otherwise the window containing it, or
        // null when there is no parent.
        Window owner = parent instanceof Window ? (Window) parent
                : parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        dialog = new JDialog(owner, "Progress");
        dialog.setName("ProgressReporter");
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        textLabel = new JLabel();
        noteLabel = new JLabel();
        bar = new JProgressBar();
        panel.add(textLabel, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);
        panel.add(noteLabel, BorderLayout.SOUTH);
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        if (cancelable) {
            JButton cancel = new JButton("Cancel");
            // Cancel only records the request; the dialog stays until close is called.
            cancel.addActionListener(e -> canceled = true);
            JPanel buttons = new JPanel();
            buttons.add(cancel);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        }
        dialog.setSize(360, 150);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
}
