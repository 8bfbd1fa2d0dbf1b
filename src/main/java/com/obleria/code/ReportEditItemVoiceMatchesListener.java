package com.obleria.code;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

/**
 * Shows the alternative voice matches. On click it lists every match except the one at matchIndex,
 * capitalised, and passes picks to ReportEditItemVoiceMatchPickListener, which updates matchIndex
 * and matches.
 */
class ReportEditItemVoiceMatchesListener implements View.OnClickListener {

    final ReportEditItem item;
    final ArrayList matches;
    int matchIndex;

    ReportEditItemVoiceMatchesListener(ReportEditItem item, ArrayList matches) {
        this.item = item;
        this.matches = matches;
        matchIndex = 0;
    }

    @Override
    public void onClick(View view)
    {
        // Needs at least one match, and every string must be non-empty because charAt(0) is read.
        // For example, [alpha, beta, gamma] with matchIndex 1 gives [Alpha, Gamma].
        CharSequence[] sequences = new CharSequence[(matches.size() - 1)];
        for(byte i = 0, b = 0; i < sequences.length; i++)
        {
            // Capitalised forms are also written back into matches. With matchIndex 1, indexes 0
            // and 1 are rewritten while gamma stays lowercase.
            matches.set(b, String.valueOf(((String) matches.get(b)).charAt(0)).toUpperCase() + ((String) matches
                    .get(b)).toString().substring(1));
            if(i == matchIndex)
                b++;
            sequences[i] = String.valueOf(((String) matches.get(b)).charAt(0)).toUpperCase()
                    + ((String) matches.get(b)).toString().substring(1);
            b++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(item);
        builder.setTitle("Other Matches");
        builder.setItems(sequences, new ReportEditItemVoiceMatchPickListener(this, sequences));
        AlertDialog alert = builder.create();
        alert.show();
    }

}
