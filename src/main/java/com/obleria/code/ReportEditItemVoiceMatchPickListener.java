/*
 * Applies a pick from the alternatives dialog. It swaps the current match in the voice answer text
 * for the chosen alternative and stores that alternative in the shared matches list.
 */
package com.obleria.code;

import android.content.DialogInterface;

class ReportEditItemVoiceMatchPickListener implements DialogInterface.OnClickListener {
    final ReportEditItemVoiceMatchesListener listener;
    final CharSequence[] sequences;

    ReportEditItemVoiceMatchPickListener(ReportEditItemVoiceMatchesListener listener, CharSequence[] sequences) {
        this.listener = listener;
        this.sequences = sequences;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // indexOf finds only the first occurrence. If the text no longer contains the match,
        // nothing changes.
        int start = listener.item.VoiceCurrentAnswer.getText().toString().indexOf((String)listener.matches.get(listener.matchIndex));
        if (start >= 0) {
            listener.item.VoiceCurrentAnswer.getText().replace(start,
                    start + ((String) listener.matches.get(listener.matchIndex)).length(),
                    sequences[which]);
            // The chosen alternative becomes the current match; the dialog lists matches without it.
            listener.matchIndex = which < listener.matchIndex ? which : which + 1;
            listener.matches.set(listener.matchIndex, sequences[which].toString());
        }
    }
}
