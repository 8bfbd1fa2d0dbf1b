package com.obleria.code;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.database.ReportItemHeader;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity that lists the items of one section of a report, grouped by category and section. The
 * static fields are read by the item row listeners below when building the extras for the editor
 * screens.
 */
public class InspectionActivity extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements ViewSwitcher.ViewFactory {

    public static int ReportID;
    static String ReportReference;
    static String ReportTitle;
    public static boolean isManQ;
    public static ListView lv_QuestionItems;
    public static boolean canDuplicateQuestions;
    /**
     * Stays null until content is loaded. Every row lookup goes through
     * ReportContent.get(CurrentCategory).getSection(CurrentSection).
     */
    ArrayList<CategoryClass> ReportContent = null;
    /**
     * Handed to SectionReloader and passed to the editors as "CurrentSectionIndex", so a reload
     * returns to the same section.
     */
    private int GlobalSectionPointer;

    /**
     * -1 means nothing is selected yet. Both must be valid indexes before the adapter builds any
     * row.
     */
    int CurrentCategory = -1;
    int CurrentSection = -1;

    // Builds the item rows of the current section, with click and long-press handling for each row.
    private class ItemAdapter extends BaseAdapter {

        /**
         * Three kinds of row come from the item's field options. An empty value is an ordinary
         * item that opens an editor. "ListItem" is a checkbox toggled in place. Any other value is
         * a grey header row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ItemRowHolder holder;

            // Header rows hide iv_isr_row and get a grey background, and the reuse branch never
            // resets these. A view whose holder is marked checked is therefore thrown away and
            // inflated again.
            if ((convertView != null && convertView.getTag() != null && ((ItemRowHolder) convertView.getTag()).checked)|| convertView == null) {
                convertView = LayoutInflater.from(InspectionActivity.this).inflate(R.layout.main_list_view_row, null);

                holder = new ItemRowHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_title);
                holder.subTextView = (TextView)convertView.findViewById(R.id.tv_subtext);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_mlv);

                convertView.setTag(holder);
            } else {

                holder = (ItemRowHolder) convertView.getTag();
                // A reused view starts as a non-header row. The default branch below marks it
                // again if it is still a header.
                holder.checked = false;
            }

            String strType = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getFieldOptions();

            if (!TextUtils.isEmpty(strType)){

                switch (strType) {
                    case "ListItem":
                        holder.checkBox.setVisibility(View.VISIBLE);
                        final CheckBox checkBox = holder.checkBox;
                        convertView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                checkBox.setChecked(!checkBox.isChecked());
                                ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).setAnswer(checkBox.isChecked());
                                // Opens its own connection for this single update and closes it
                                // straight after, outside the ORMLite helper.
                                SQLiteDatabase cabinetBase = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                                // The value is stored as the text "true" or "false". The
                                // FieldOptions condition limits the update to the list-item field
                                // of this item.
                                cabinetBase.execSQL("UPDATE ReportItem SET FieldAnswer = ? WHERE ReportID = ? AND ItemID = ? AND FieldOptions = 'ListItem'", new Object[]{checkBox.isChecked()? "true" : "false", ReportID, ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID()});
                                cabinetBase.close();
                            }
                        });
                        break;

                    default:
                        // This is the same holder object already attached to convertView. Setting
                        // checked makes the next reuse of this view inflate a fresh row.
                        holder = (ItemRowHolder)convertView.getTag();
                        holder.checked = true;
                        convertView.findViewById(R.id.iv_isr_row).setVisibility(View.GONE);
                        convertView.setBackgroundColor(Color.LTGRAY);
                        // The subtext line is shown on header rows only for this report title.
                        if (InspectionActivity.ReportTitle.equals("Site Audit Record")) {
                            holder.subTextView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

            }

            String subText = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).SubTextDisplayed;
            boolean answer = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).isAnswer();
            final String strItemRef = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemRef();
            final String nameToDisplay = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).ItemNameDisplayed;
            final SpannableString nameDisplay;
            // Only the reference is bold. For example, ref "1.2" and name "Doors" give
            // "1.2\nDoors" with the span over characters 0 to 3.
            if (!TextUtils.isEmpty(strItemRef)){
                String title = strItemRef + '\n'+nameToDisplay;
                nameDisplay = new SpannableString(title);
                StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
                nameDisplay.setSpan(boldSpan,0, strItemRef.length(),0);
            } else {
                nameDisplay = new SpannableString(nameToDisplay);
            }

            if (holder.nameView != null) {
                holder.nameView.setText(nameDisplay);
            }
            if (holder.subTextView != null) {
                holder.subTextView.setText(subText);
            }

            // setChecked does not fire the row's click listener, so showing the stored answer
            // writes nothing back.
            if (holder.checkBox != null) {
                holder.checkBox.setChecked(answer);
            }

            // Only rows with no field options, in sections whose type is not 8, open an editor.
            // ListItem rows keep the toggle listener set above and skip both branches.
            if (TextUtils.isEmpty(strType) && ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSectionType() != 8) {
                holder.checkBox.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putInt("ReportID", InspectionActivity.ReportID);
                        extras.putString("ReportTitle", InspectionActivity.ReportTitle);
                        extras.putString("ReportReference", InspectionActivity.ReportReference);
                        // An empty EditMode is what this screen always sends.
                        extras.putString("EditMode", "");
                        extras.putBoolean("bDataAnswer_checkBoxHeader", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).isAnswer());
                        extras.putInt("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());
                        extras.putInt("ItemPosition", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemPosition());
                        extras.putShort("SectionNumber", (short) ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber());
                        extras.putShort("CategoryNumber", (short) ReportContent.get(CurrentCategory).getCategoryNumber());
                        extras.putString("ItemRef", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemRef());

                        extras.putString("CategoryName", ReportContent.get(CurrentCategory).getCategoryName());
                        extras.putString("SectionName", ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionName());
                        extras.putString("ItemName", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemName());
                        extras.putString("SubText", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSubText());
                        extras.putBoolean("isManQ", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).isManQ());
                        extras.putBoolean("ByQuestion", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).byQuestion());
                        extras.putSerializable("MQSQs", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getManQs());
                        extras.putString("GuidanceNotes", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getGuidanceNotes());
                        extras.putString("DictionaryListName", ReportContent.get(CurrentCategory).getSection(CurrentSection).getDictionaryListName());
                        extras.putBoolean("canDelete", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).canDelete);
                        // Adapter position of the tapped row. The item's own stored position is
                        // sent separately as "ItemPosition".
                        extras.putInt("PosMainList", position);
                        extras.putInt("CurrentSectionIndex", GlobalSectionPointer);
                        Intent iNextScreen ;

                        List<ReportItem> itemDrawingPhoto = null;
                        try {
                            /** Check if this item is a drawing or a document photo */
                            Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
                            QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
                            Where<ReportItem, Object> whereClause = queryBuilder.where();
                            // ReportID AND (ItemID AND (FieldType 29 OR FieldType 39)). One
                            // matching field is enough to send the item to the drawing editor,
                            // hence the limit of 1.
                            whereClause.and(whereClause.eq("ReportID", ReportID),
                                    whereClause.and(whereClause.eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID()),
                                            whereClause.or(whereClause.eq("FieldType", 29),
                                                    whereClause.eq("FieldType", 39))));
                            queryBuilder.limit(1L);
                            itemDrawingPhoto = reportItemDao.query(queryBuilder.prepare());
                        } catch (SQLException e) {
                            e.printStackTrace();
                            // On a query failure itemDrawingPhoto stays null, and the item opens
                            // in the normal editor.
                            new ErrorDialog(InspectionActivity.this, e.toString());
                        }

                        if (itemDrawingPhoto != null && !itemDrawingPhoto.isEmpty()) {
                            /** Check if it is of Document Photo Type or not **/
                            if (itemDrawingPhoto.get(0).FieldType == 39) {
                                extras.putBoolean("isDocPhoto", true);
                            }

                            iNextScreen = new Intent(InspectionActivity.this, ReportEditItemDrawing.class);
                        } else {
                            /** No drawing - process as normal */
                            iNextScreen = new Intent(InspectionActivity.this, ReportEditItem.class);
                        }
                        iNextScreen.putExtras(extras);
                        // Request code 21 marks results coming back from either editor.
                        startActivityForResult(iNextScreen, 21);
                    }
                });

                // Captured so the rename and duplicate dialogs can show the row's title.
                final SpannableString titleCopy = nameDisplay;
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        CharSequence[] listSelection;
                        // The menu index decides the action: 0 renames and 1 duplicates. Index 1
                        // only exists when canDuplicateQuestions is set.
                        if (canDuplicateQuestions){
                            listSelection = new CharSequence[]{getResources().getString(R.string.item_rename), getResources().getString(R.string.item_dup)};
                        } else {
                            listSelection = new CharSequence[]{getResources().getString(R.string.item_rename)};
                        }
                        LaunchDialog(listSelection, getResources().getString(R.string.item_options), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                if (which == 0) {
                                    final Dialog dlgRenameItem = new Dialog(InspectionActivity.this);
                                    dlgRenameItem.setTitle(getResources().getString(R.string.item_rename));
                                    dlgRenameItem.setContentView(R.layout.dlg_rename_item);

                                    final EditText etTsName = (EditText) dlgRenameItem.findViewById(R.id.et_dlg_rename_item_name);
                                    etTsName.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemName());

                                    final EditText etTsDesc = (EditText) dlgRenameItem.findViewById(R.id.et_dlg_rename_item_name_desc);
                                    etTsDesc.setText(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSubText());

                                    Button btnClose = (Button) dlgRenameItem.findViewById(R.id.btn_edit_text_dialog_close);
                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dlgRenameItem.dismiss();
                                        }
                                    });
                                    Button btnSave = (Button) dlgRenameItem.findViewById(R.id.btn_edit_text_dialog_save);
                                    btnSave.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String newName = etTsName.getText().toString().trim();
                                            String newDesc = etTsDesc.getText().toString().trim();

                                            if (TextUtils.isEmpty(newName)||(newName.equals(titleCopy) && (TextUtils.isEmpty(newDesc) || newDesc.equals(subText)))){
                                                Toast.makeText(InspectionActivity.this, "Item name is either unchanged or empty please give the item a new name", Toast.LENGTH_LONG).show();
                                            } else {
                                                try {
                                                    Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                                    QueryBuilder<ReportItemHeader, Object> queryBuilder = reportItemHeaderDao.queryBuilder();
                                                    queryBuilder.where()
                                                            .eq("ReportID", ReportID)
                                                            .and().eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());
                                                    List<ReportItemHeader> itemHeaderList = reportItemHeaderDao.query(queryBuilder.prepare());
                                                    // Requires a header row for this ReportID and
                                                    // ItemID. An empty result throws
                                                    // IndexOutOfBoundsException, which the SQLException
                                                    // catch does not handle.
                                                    ReportItemHeader itemHeader = itemHeaderList.get(0);
                                                    // The old name is kept so photo captions that still
                                                    // equal it can be renamed to match.
                                                    String oldName = itemHeader.ItemName;
                                                    itemHeader.ItemName = newName;
                                                    itemHeader.SubText = newDesc;
                                                    reportItemHeaderDao.update(itemHeader);

                                                    SQLiteDatabase cabinetBase = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);
                                                    // Only captions identical to the old name change.
                                                    // Captions the user edited to other text stay as
                                                    // they are.
                                                    cabinetBase.execSQL("UPDATE ReportPhoto SET PhotoCaption = ? WHERE ReportID = ? AND ItemID = ? AND PhotoCaption = ?", new Object[]{newName, ReportID, itemHeader.ItemID, oldName});
                                                    cabinetBase.close();

                                                    // The in-memory item is updated to match the
                                                    // database before the section reload redraws it.
                                                    ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).setItemName(newName);
                                                    ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).setSubTextName(newDesc);
                                                    // The dialog closes only after the reload finishes.
                                                    // If the update throws, the dialog stays open.
                                                    new SectionReloader(GlobalSectionPointer) {
                                                        @Override
                                                        public void onSectionSelected() {
                                                            dlgRenameItem.dismiss();
                                                        }
                                                    }.selectSection(true);
                                                } catch (SQLException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                                    dlgRenameItem.show();

                                } else if (which == 1) { //duplicate question
                                    final Dialog dialog = new Dialog(InspectionActivity.this);
                                    dialog.setTitle(getResources().getString(R.string.item_dup));
                                    dialog.setContentView(R.layout.edit_text_dialog);

                                    TextView title = (TextView) dialog.findViewById(R.id.tv_edit_text_dialog);
                                    title.setText(titleCopy);
                                    title.setTextSize(16f);

                                    dialog.findViewById(R.id.et_edit_text_dialog).setVisibility(View.GONE);
                                    final CheckBox cb = (CheckBox) dialog.findViewById(R.id.cb_edit_text_dialog);
                                    cb.setVisibility(View.VISIBLE);
                                    cb.setChecked(false);
                                    cb.setText(getResources().getString(R.string.answers_inc));

                                    Button dltClose = (Button) dialog.findViewById(R.id.btn_edit_text_dialog_close);
                                    dltClose.setText(getResources().getString(R.string.words_cancel));
                                    dltClose.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    Button dltSave = (Button) dialog.findViewById(R.id.btn_edit_text_dialog_save);
                                    dltSave.setText(getResources().getString(R.string.words_save));
                                    dltSave.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                // The copy goes into the section of the last item in
                                                // this list. When the list is empty, it goes into
                                                // the section's own number.
                                                int getReportSection = ReportContent.get(CurrentCategory).getSection(CurrentSection).getSectionNumber();
                                                if (ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() > 0) {
                                                    getReportSection = ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(ReportContent.get(CurrentCategory).getSection(CurrentSection).itemHeaderCounter() - 1).getSectionNumber();
                                                }
                                                // for these reports, items duplicated from section 5 go into section 6
                                                if (ReportTitle.equals("Annual Property Inspection") && getReportSection == 5) {
                                                    getReportSection = 6;
                                                } else if (ReportTitle.contains("Annual Property Inspection V2") && getReportSection == 5) {
                                                    getReportSection = 6;
                                                } else if (ReportTitle.contains("Property Inspection V3") && getReportSection == 5) {
                                                    getReportSection = 6;
                                                }

                                                Dao<ReportItemHeader, Object> reportItemHeaderDao = getHelper().getReportItemHeaderDao();
                                                QueryBuilder<ReportItemHeader, Object> queryBuilder = reportItemHeaderDao.queryBuilder();
                                                queryBuilder.where().eq("ReportID", ReportID).and().eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());
                                                List<ReportItemHeader> result = reportItemHeaderDao.query(queryBuilder.prepare());
                                                // The fetched source header is used as the template.
                                                // ItemID, ItemPosition and ItemRef are replaced
                                                // before create() inserts it as a new row.
                                                final ReportItemHeader rrh = result.get(0);

                                                //RAW query the database from here.

                                                GenericRawResults<String[]> matchedID = reportItemHeaderDao.queryForAllRaw("SELECT ItemID FROM reportitemheader WHERE ReportID = '" + ReportID + "' ORDER BY ItemID DESC LIMIT 1");
                                                List<String[]> nextID = matchedID.getResults();
                                                // The new ItemID is one above the highest in the
                                                // whole report. For example, highest 57 gives 58.
                                                // The source item guarantees at least one row.
                                                int nextItemID = Integer.valueOf(nextID.get(0)[0]) + 1;

                                                GenericRawResults<String[]> currentItemPos = reportItemHeaderDao.queryForAllRaw("SELECT ItemPosition FROM reportitemheader WHERE ReportID = '" + ReportID + "' AND SectionNumber = '" + getReportSection + "'  ORDER BY ItemPosition DESC LIMIT 1");
                                                List<String[]> nextPosition = currentItemPos.getResults();
                                                // Highest position in the target section. For
                                                // example, 12 places the copy at 13. The target
                                                // section must already hold an item, or get(0)
                                                // throws.
                                                int nItemPosition = Integer.valueOf(nextPosition.get(0)[0]);
                                                int dbItemPosition = nItemPosition + 1;

                                                int nLoopRef = getNextItemPos(getReportSection);
                                                String strItemRef = getNextItenRef(nLoopRef, getReportSection);

                                                rrh.ItemID = nextItemID;
                                                rrh.ItemPosition = dbItemPosition;
                                                rrh.ItemRef = strItemRef;

                                                reportItemHeaderDao.create(rrh);

                                                // ManQOptions XML is parsed only to rebuild the
                                                // in-memory flags. When it is null or empty, the
                                                // copy gets enabled false, byQuestions false and
                                                // cellGroups null.
                                                String manualQs = rrh.ManQOptions;
                                                boolean enabled = false;
                                                boolean byQuestions = false;
                                                short[][] cellGroups = null;

                                                if (manualQs != null && !manualQs.equals("")) {
                                                    try {
                                                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                                        InputStream is = new ByteArrayInputStream(manualQs.getBytes());
                                                        Document doc = db.parse(is);
                                                        Node nodeManQ = doc.getElementsByTagName("ManQ").item(0);
                                                        // Only the exact text "True" enables manual
                                                        // questions. Any other value leaves the remaining
                                                        // settings at their defaults.
                                                        enabled = nodeManQ.getAttributes().getNamedItem("Enabled").getNodeValue().equals("True");
                                                        if (enabled) {
                                                            Node manQByQs = nodeManQ.getAttributes().getNamedItem("ByQuestion");
                                                            // ByQuestion is optional. When it is missing,
                                                            // byQuestions is false.
                                                            if ((manQByQs == null) ? false : manQByQs.getNodeValue().equals("True")) {
                                                                byQuestions = true;
                                                            } else {
                                                                byQuestions = false;
                                                            }
                                                            NodeList childNodes = nodeManQ.getChildNodes();
                                                            for (int k = 0; k < childNodes.getLength(); k++) {
                                                                Node node = childNodes.item(k);
                                                                if (node.getNodeName().equals("ManQSubQs")) {
                                                                    NodeList nlManQs = node.getChildNodes();

                                                                    // Starts at the number of child nodes and drops by
                                                                    // one for each later node that shares a GroupID, so
                                                                    // each group counts once. For example, GroupIDs 1,
                                                                    // 1, 2 and one without a GroupID give 4 - 1 = 3.
                                                                    int manQCount = nlManQs.getLength();

                                                                    for (int i = 0; i < nlManQs.getLength(); i++) {
                                                                        if (nlManQs.item(i).getAttributes().getNamedItem("GroupID") == null) {
                                                                            continue;
                                                                        }
                                                                        short groupID = Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("GroupID").getNodeValue());
                                                                        for (int j = i + 1; j < nlManQs.getLength(); j++) {
                                                                            if ((nlManQs.item(j).getAttributes().getNamedItem("GroupID") != null)
                                                                                    && (Short.parseShort(nlManQs.item(j).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupID)) {
                                                                                manQCount--;
                                                                            }
                                                                        }
                                                                    }

                                                                    cellGroups = new short[manQCount][];
                                                                    // Each ungrouped node becomes a one-cell array of
                                                                    // its CellPos. Each group becomes one array of all
                                                                    // its members' CellPos. For example, GroupIDs 1, 1,
                                                                    // none with CellPos 3, 4, 7 give {{3,4},{7}}.
                                                                    for (int i = 0, j = 0; i < nlManQs.getLength(); i++) {
                                                                        Node n2 = nlManQs.item(i).getAttributes().getNamedItem("GroupID");
                                                                        if (n2 == null) {
                                                                            cellGroups[j] = new short[1];
                                                                            cellGroups[j][0] = Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("CellPos").getNodeValue());
                                                                            j++;
                                                                        } else {
                                                                            short groupID = Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("GroupID").getNodeValue());
                                                                            List<Short> cellList = new ArrayList<>();
                                                                            cellList.add(Short.parseShort(nlManQs.item(i).getAttributes().getNamedItem("CellPos").getNodeValue()));
                                                                            for (int t = i + 1; t < nlManQs.getLength(); t++) {
                                                                                if ((nlManQs.item(t).getAttributes().getNamedItem("GroupID") != null)
                                                                                        && (Short.parseShort(nlManQs.item(t).getAttributes().getNamedItem("GroupID").getNodeValue()) == groupID)) {
                                                                                    cellList.add(Short.parseShort(nlManQs.item(t).getAttributes().getNamedItem("CellPos").getNodeValue()));
                                                                                }
                                                                            }
                                                                            cellGroups[j] = new short[cellList.size()];
                                                                            for (int t = 0; t < cellList.size(); t++) {
                                                                                cellGroups[j][t] = cellList.get(t);
                                                                            }
                                                                            // Skips the members just gathered. This only lines
                                                                            // up with manQCount when the members of a group sit
                                                                            // next to each other.
                                                                            i += cellList.size() - 1;
                                                                            j++;
                                                                        }
                                                                    }
                                                                    // Only the first ManQSubQs element is read.
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } catch (IOException ioe) {
                                                        ioe.printStackTrace();
                                                    } catch (SAXException sae) {
                                                        sae.printStackTrace();
                                                    } catch (ParserConfigurationException pce) {
                                                        pce.printStackTrace();
                                                    }
                                                }

                                                SQLiteDatabase rOptionsDB = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READWRITE);

                                                // Copies the options tied to the source item.
                                                // ItemContext 1 rows are keyed by ItemID and
                                                // ItemContext 2 rows by the 1-based list position.
                                                // Ordering by ReportOptionsID keeps the copies in
                                                // their original order.
                                                Cursor cInsertItemReportOptions = rOptionsDB.query("ReportOptions",
                                                        new String[]{"ReportID", "SystemContext",
                                                                "CatContext", "CatValue",
                                                                "SecContext", "SecValue",
                                                                "ItemContext", "OptionName", "OptionValue"},

                                                        "ReportID = ? AND ( ItemContext = 1 AND ItemValue = ? OR ItemContext = 2 AND ItemValue = ? )",
                                                        new String[]{String.valueOf(ReportID), String.valueOf(ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID()), String.valueOf(position + 1)},

                                                        null, null, "ReportOptionsID ASC");

                                                if (cInsertItemReportOptions != null) {
                                                    while (cInsertItemReportOptions.moveToNext()) {
                                                        ContentValues cValuesToInsert = new ContentValues();

                                                        cValuesToInsert.put("ReportID", ReportID);
                                                        // Cursor column indexes follow the projection order
                                                        // above.
                                                        cValuesToInsert.put("SystemContext", cInsertItemReportOptions.getShort(1));            // 1 = SystemContext;

                                                        // A context of 0 or less leaves both the context and
                                                        // value columns out of the copied row.
                                                        byte nCatContext = (byte) cInsertItemReportOptions.getShort(2);
                                                        if (nCatContext > 0) {
                                                            cValuesToInsert.put("CatContext", nCatContext);                                // 2 = CatContext;
                                                            cValuesToInsert.put("CatValue", cInsertItemReportOptions.getShort(3));            // 3 = CatValue;
                                                        }

                                                        byte nSecContext = (byte) cInsertItemReportOptions.getShort(4);
                                                        if (nSecContext > 0) {
                                                            cValuesToInsert.put("SecContext", nSecContext);                                // 4 = SecContext;
                                                            cValuesToInsert.put("SecValue", cInsertItemReportOptions.getShort(5));                // 5 = SecValue;
                                                        }

                                                        byte nItemContext = (byte) cInsertItemReportOptions.getShort(6);
                                                        if (nItemContext > 0) {
                                                            cValuesToInsert.put("ItemContext", nItemContext);                            // 6 = ItemContext;

                                                            // ItemValue is repointed to the new item's ID or
                                                            // position, so the copied option belongs to the
                                                            // duplicate and not the source.
                                                            if (nItemContext == 1) {
                                                                cValuesToInsert.put("ItemValue", rrh.ItemID);
                                                            } else if (nItemContext == 2) {
                                                                cValuesToInsert.put("ItemValue", rrh.ItemPosition);
                                                            }
                                                        }

                                                        cValuesToInsert.put("OptionName", cInsertItemReportOptions.getString(7));            // 7 = OptionName;
                                                        cValuesToInsert.put("OptionValue", cInsertItemReportOptions.getString(8));            // 8 = OptionValue;

                                                        rOptionsDB.insert("ReportOptions", null, cValuesToInsert);
                                                    } //close while (cInsertItemReportOptions.moveToNext())
                                                } //close if (cInsertItemReportOptions != null)
                                                cInsertItemReportOptions.close();

                                                // The duplicate is added to the in-memory section
                                                // with empty field options, so it shows as an
                                                // ordinary editable item. Its answer flag follows
                                                // the "include answers" checkbox.
                                                ReportContent.get(CurrentCategory).getSection(CurrentSection).addItemHeader(new ItemHeaderClass(rrh.ReportItemHeaderID, rrh.ItemID, rrh.ItemName, rrh.SubText,
                                                        cb.isChecked(), rrh.SectionNumber, ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getSectionType(),
                                                        "", enabled, byQuestions, cellGroups, rrh.ItemRef, rrh.GuidanceNotes, rrh.ItemPosition, ReportContent.get(CurrentCategory).getSection(CurrentSection)));
                                                new SectionReloader(GlobalSectionPointer){
                                                    @Override
                                                    public void onSectionSelected() {
                                                        try {
                                                            Dao<ReportItem, Object> reportItemDao = getHelper().getReportItemDao();
                                                            QueryBuilder<ReportItem, Object> queryBuilder = reportItemDao.queryBuilder();
                                                            queryBuilder.where()
                                                                    .eq("ReportID", ReportID)
                                                                    .and().eq("ItemID", ReportContent.get(CurrentCategory).getSection(CurrentSection).getItemHeaderClass(position).getItemID());

                                                            List<ReportItem> result = reportItemDao.query(queryBuilder.prepare());
                                                            for (int i = 0; i < result.size(); i++) {
                                                                ReportItem ri = result.get(i);
                                                                ri.ItemID = rrh.ItemID;
                                                                // Without the checkbox the copied fields keep their
                                                                // structure but start unanswered.
                                                                if (!cb.isChecked()) {
                                                                    ri.FieldAnswer = "";
                                                                }
                                                                reportItemDao.create(ri);
                                                            }
                                                        } catch (SQLException e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Scrolls to the last row, which is where this
                                                        // screen expects the new duplicate to appear.
                                                        lv_QuestionItems.setSelection(lv_QuestionItems.getCount() - 1);
                                                        dialog.dismiss();
                                                    }
                                                }.selectSection(false);
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        });

                        return true;
                    }
                });

            } else if (!"ListItem".equals(strType)) {
                // Header rows and type-8 items get no checkbox and no listeners. A recycled view
                // could otherwise keep the click handlers of an item row.
                holder.checkBox.setVisibility(View.GONE);
                convertView.setBackgroundDrawable(null);
                convertView.setOnClickListener(null);
                convertView.setOnLongClickListener(null);
            }


            return convertView;
        }

        private class ItemRowHolder {
            TextView nameView;
            TextView subTextView;
            CheckBox checkBox;
            // set on header rows so that a recycled view is inflated afresh
            boolean checked = false;
        }
    }

}
