package com.obleria.code;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.Button;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportItem;
import com.obleria.dia.ActionLogDial;
import com.obleria.dia.ErrorDialog;
import com.obleria.utility.ConnectionsTable;
import com.obleria.utility.GroupedCalcInput;
import com.obleria.utility.TextPair;
import com.obleria.utility.ut_Dictionary;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@SuppressLint({"NewApi", "DefaultLocale"})
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener
{
    // Each element is a one-element array holding the row index of a question whose IsManSQ
    // property is true.
    ArrayList<short[]> MQSQs;
    ArrayList<Integer> SecondQuestionsToLoad;
    // Stays 0 unless a header row has PhotoPrompt 1 or 2.
    byte photoPrompt;
    byte aLPrompt;
    short fieldCount;
    String ItemName;
    List<QuestionItem> List;

    ArrayList<String> SubQuestionContents;

    Button btn_ActionLog;

    int ReportID, ItemID;
    boolean shouldReloadQuestions;
    public String ReportTitle;


    // Type 30 question; choiceTexts and choiceIndexes are filled after construction.
    private class ExpandedQuestionItem extends CalcItem
    {

        String[] optionValues;
        String[] optionLabels;
        ArrayList<String> choiceTexts;
        ArrayList<Integer> choiceIndexes;
        public ExpandedQuestionItem(int megaitemID, int itemID, String itemText, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String[] optionValues, String[] optionLabels, String defaultAnswer, String supportText, int qPosition)
        {
            super(megaitemID,itemID,itemText,30,hidden,questionProperties,questionConditions,defaultAnswer, supportText, qPosition);
            this.optionValues = optionValues;
            this.optionLabels = optionLabels;
            choiceTexts = new ArrayList<String>();
            choiceIndexes = new ArrayList<Integer>();
        }
    }

    // Type 42 question; answerText comes from the SectionOptions column.
    private class ButtonItem extends QuestionItem
    {
        String answerText;
        public ButtonItem(int megaitemID, int itemID, String itemText, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String Fieldanswer, String supportText, int qPosition)
        {
            super(megaitemID,itemID,itemText,42,hidden,questionProperties,questionConditions, supportText, qPosition);
            this.answerText = Fieldanswer;
        }
    }

    private class DropdownChoiceItem extends MultiOptionQuestion{

        public DropdownChoiceItem(int megaitemID, int itemID, String itemText, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String[] optionValues, String supportText, int qPosition){
            super(megaitemID,itemID,itemText,28,hidden,questionProperties,questionConditions,optionValues, supportText, qPosition);
        }
    }

    class MultiChoiceItem extends MultiOptionQuestion{
        String label;
        public MultiChoiceItem(int megaitemID, int itemID, String itemText, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String[] optionValues, String label, String supportText, int qPosition)
        {
            super(megaitemID,itemID,itemText,27,hidden,questionProperties,questionConditions,optionValues, supportText, qPosition);
            this.label=label;
        }
    }

    // Question carrying a default answer that the constructor always sets.
    private class CalcItem extends QuestionItem
    {
        /**
         * Always overwritten by the constructor's defaultAnswer.
         */
        public String answer = "-1";
        public CalcItem(int megaitemID, int itemID, String itemText, int questionType, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String defaultAnswer, String supportText, int qPosition)
        {
            super(megaitemID,itemID,itemText,questionType,hidden,questionProperties,questionConditions, supportText, qPosition);
            answer = defaultAnswer;
        }
    }

    // Starts with the dictionary loaded for "". setDictionary then replaces it and may disable it.
    private class DictionaryItem extends CalcItem
    {
        public ut_Dictionary dictionary;
        public boolean dictionaryEnabled;
        String dictionaryKey;
        String[] dictionaryValues;

        public DictionaryItem(int megaitemID, int itemID, String itemText, int questionType, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String defaultAnswer, String supportText, int qPosition)
        {
            super(megaitemID,itemID,itemText,questionType,hidden,questionProperties,questionConditions,defaultAnswer, supportText, qPosition);
            dictionary = new ut_Dictionary(ReportEditItem.this);
            dictionaryEnabled = true;
            dictionary.loadDictionary("");
        }

        public void setDictionary(String dictionaryName)
        {
            dictionary.loadDictionary(dictionaryName);

            //Disable if specific dictionary
            if (dictionary.DictionaryName!=null) {
                // Only the "#Specific#" dictionary turns the dictionary off; a null name keeps it
                // on.
                dictionaryEnabled=!dictionary.DictionaryName.equals("#Specific#");
            }
            else
            {
                dictionaryEnabled=true;
            }
        }
    }

    // equation and calcInputs are set after construction, from prepareEquation.
    private class EquationItem extends CalcItem
    {
        String equation;
        ArrayList<GroupedCalcInput> calcInputs;
        public EquationItem(int megaitemID,int itemID, String itemText, int questionType, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String defaultAnswer, String equation, String supportText, int qPosition)
        {
            super(megaitemID,itemID, itemText,questionType,hidden, questionProperties, questionConditions,defaultAnswer, supportText, qPosition);
            this.equation = equation;
        }
    }

    // label is null when the condition has no equation attribute.
    class Condition
    {
        String label;
        String value;
        AffectedItem[] groups;

        private Condition()
        {
            label = null;
            value = null;
        }
    }

    class AffectedItem
    {
        TextPair position;
        TextPair[] options;
        AffectedItem(){position = null;}
    }

    // The no-argument constructor leaves type 0 and qPosition -1 until set.
    class QuestionItem
    {
        int megaItemID;
        int itemID;
        public String questionText;
        int type;
        boolean hidden = false;
        TextPair[] options;
        Condition[] conditions;
        String supportText;
        int qPosition = -1;

        public QuestionItem() { }

        public QuestionItem(int megaitemID, int itemID, String itemText, int questionType, boolean hidden, TextPair[] questionProperties, Condition[] questionConditions, String supportText, int qPosition)
        {
            this.megaItemID = megaitemID;
            this.itemID = itemID;
            this.questionText = itemText;
            this.type = questionType;
            this.hidden = hidden;
            options = questionProperties;
            conditions = questionConditions;
            this.supportText = supportText;
            this.qPosition = qPosition;
        }
    }

    // Builds the question list for ItemID plus every ID in SecondQuestionsToLoad. It also refills
    // SubQuestionContents, resets photoPrompt and updates MQSQs, aLPrompt and fieldCount.
    final List<QuestionItem> initialiseSubQuestions()
    {
        photoPrompt = 0;
        shouldReloadQuestions = false;
        ArrayList<String> arguments = new ArrayList<String>();
        arguments.add(String.valueOf(ReportID));
        arguments.add(String.valueOf(ItemID));
        // Only the first matching row is read, so the photo prompt comes from whichever of the
        // main or second items the query returns first. It is 0 when none has 1 or 2.
        String sqlStr = "SELECT PhotoPrompt FROM ReportItemHeader WHERE ReportID = ? AND (PhotoPrompt = 1 OR PhotoPrompt = 2) AND (ItemID = ?";
        for(int i = 0; i<SecondQuestionsToLoad.size(); i++){
            sqlStr += " OR ItemID = ?";
            arguments.add(String.valueOf(SecondQuestionsToLoad.get(i)));
        }
        sqlStr += ")";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
        Cursor dbObject = db.rawQuery(sqlStr, arguments.toArray(new String[arguments.size()]));
        // photoPrompt stays 0 when no row matches.
        if(dbObject.moveToNext()){
            photoPrompt = (byte)dbObject.getInt(0);
        }
        dbObject.close();
        db.close();
        //If action log content for item, change button image on action log button
        try
        {
            String rs = ActionLogDial.loadActionLog(this, this.getHelper().getReportActionLogDao(),ReportID,ItemID);
            if (rs.length()>0)
            {
                btn_ActionLog.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.green_tick,0);
            }
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            String str = e.toString();
            ErrorDialog ed = new ErrorDialog(this, str);
        }
        //Load second question names if there is any
        String[] secondQuestionNames = null;
        if(SecondQuestionsToLoad.size()>0){
            arguments.clear();
            arguments.add(String.valueOf(ReportID));
            arguments.add(String.valueOf(SecondQuestionsToLoad.get(0)));
            sqlStr = "SELECT ItemName FROM ReportItemHeader WHERE ReportID = ? AND (ItemID = ?";
            // Starts at 1 because the first second-question ID is already bound above.
            for(int i = 1; i<SecondQuestionsToLoad.size(); i++){
                sqlStr += " OR ItemID = ?";
                arguments.add(String.valueOf(SecondQuestionsToLoad.get(i)));
            }
            sqlStr += ")";
            db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
            dbObject = db.rawQuery(sqlStr, arguments.toArray(new String[arguments.size()]));
            // The array is sized by the rows returned, so an ID without a header row yields fewer
            // names than SecondQuestionsToLoad.
            secondQuestionNames = new String[dbObject.getCount()];
            int i = 0;
            while(dbObject.moveToNext()){
                secondQuestionNames[i] = dbObject.getString(0);
                i++;
            }
            dbObject.close();
            db.close();
        }
        arguments.clear();
        arguments.add(String.valueOf(ReportID));
        arguments.add(String.valueOf(ItemID));
        sqlStr = "SELECT ReportItem.ReportItemID, ReportItem.ItemID, ReportItem.FieldName, ReportItem.FieldAnswer, ReportItem.FieldType, " +
                "ReportItem.FieldOptions, ReportItem.SectionOptions, ReportItem.SubQuestionXML, ReportItem.GuidanceNotes, ReportItem.ParentSubQPos " +
                "FROM ReportItem INNER JOIN ReportItemHeader ON ReportItem.ReportID = ReportItemHeader.ReportID AND ReportItem.ItemID = ReportItemHeader.ItemID WHERE ReportItem.ReportID = ? AND (ReportItem.ItemID = ?";
        for(int i = 0; i<SecondQuestionsToLoad.size(); i++){
            sqlStr += " OR ReportItem.ItemID = ?";
            arguments.add(String.valueOf(SecondQuestionsToLoad.get(i)));
        }
        // ItemPosition orders the items and SubQuestionPosition orders the rows within each item.
        sqlStr += ") ORDER BY ItemPosition, SubQuestionPosition";
        db = SQLiteDatabase.openDatabase(ConnectionsTable.DATABASE_LOCATION, null, SQLiteDatabase.OPEN_READONLY);
        dbObject = db.rawQuery(sqlStr, arguments.toArray(new String[arguments.size()]));
        List<ReportItem> items = new ArrayList<ReportItem>();
        ReportItem item;
        while(dbObject.moveToNext()){
            item = new ReportItem();
            item.ReportItemID = dbObject.getInt(0);
            item.ItemID = dbObject.getInt(1);
            item.FieldName = dbObject.getString(2);
            item.FieldAnswer = dbObject.getString(3);
            item.FieldType = dbObject.getInt(4);
            item.FieldOptions = dbObject.getString(5);
            item.SectionOptions = dbObject.getString(6);
            item.SubQuestionXML = dbObject.getString(7);
            item.GuidanceNotes =dbObject.getString(8);
            item.ParentSubQPos = dbObject.getInt(9);
            items.add(item);
        }
        dbObject.close();
        db.close();
        // SubQuestionContents is rebuilt on every call. It has one entry per question in sQ, in
        // the same order, except for the trailing placeholder.
        SubQuestionContents.clear();
        List<QuestionItem> sQ = new ArrayList<QuestionItem>();
        // With no rows, the list is empty, SubQuestionContents stays empty, and no placeholder is
        // added.
        if(items.size()==0){
            return sQ;
        }
        //Fetched the record set from database, now initialise questions
        int questionCount;
        int reportItemID, itemID, qPosition;
        String fieldName;
        String fieldOptions;
        String previousOptions = "";
        String subQIntAnswer;
        String supportText;
        String fieldAnswer;
        String defaultFieldAnswer;
        String[] optionValues, optionLabels, extractedName;
        Condition[] conditions;
        TextPair[] options;
        boolean hidden;
        // Both start at -1, so no row matches nextItemID before the first item boundary. The main
        // item's rows keep their own field names.
        short itemCounter = -1;
        short nextItemID = -1;
        for(questionCount = 0; questionCount < items.size(); questionCount++){
            //Initialise requied fields
            reportItemID = items.get(questionCount).ReportItemID;
            fieldName = items.get(questionCount).FieldName;
            fieldOptions = items.get(questionCount).FieldOptions;
            supportText = items.get(questionCount).GuidanceNotes;
            qPosition = items.get(questionCount).ParentSubQPos;
            subQIntAnswer = "Empty";
            //Parse sub question xml
            options = null;
            // These are reset per row so that properties from the previous row do not carry over.
            hidden = false;
            conditions = null;
            if(!TextUtils.isEmpty(items.get(questionCount).SubQuestionXML)){
                try{
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    byte[] xmls = items.get(questionCount).SubQuestionXML.getBytes();
                    Document doc = builder.parse(new ByteArrayInputStream(xmls));
                    if(doc.getElementsByTagName("Properties").getLength() > 0){
                        NodeList nodes = doc.getElementsByTagName("Properties").item(0).getChildNodes();
                        options = new TextPair[nodes.getLength()];
                        int opCounter;
                        for(opCounter = 0; opCounter < nodes.getLength(); opCounter++){
                            options[opCounter] = new TextPair();
                            // Each child of Properties must be an element whose first attribute
                            // gives the property name; its text content gives the value.
                            options[opCounter].first = nodes.item(opCounter).getAttributes().item(0).getNodeValue();
                            options[opCounter].second = nodes.item(opCounter).getTextContent();
                            if(options[opCounter].first.equals("Answer")){
                                // "#SectionNumber#" and values containing "#Answer" are not used
                                // as the initial answer, so subQIntAnswer stays "Empty".
                                if(!options[opCounter].second.equals("#SectionNumber#") && !options[opCounter].second.contains("#Answer")){
                                    subQIntAnswer = options[opCounter].second;
                                }
                            }else if(options[opCounter].first.equals("Hidden") && options[opCounter].second.equals("true")){
                                hidden = true;
                            }else if(options[opCounter].first.equals("ActionLogPrompt")){
                                // A value outside the byte range throws NumberFormatException,
                                // which none of the catch blocks below handle. aLPrompt is a
                                // field, so the last row carrying this property sets it.
                                aLPrompt = Byte.parseByte(options[opCounter].second);
                            }else if(options[opCounter].first.equals("FieldOptions")){
                                // This overrides the FieldOptions column for this row, both for
                                // the "^^" options and for the switch below.
                                fieldOptions = options[opCounter].second;
                            }else if(options[opCounter].first.equals("IsManSQ")){
                                if(options[opCounter].second.toLowerCase().equals("true")){
                                    //Check if the subquestion has been entered before, if not, register its position to the list
                                    boolean notInList = true;
                                    // MQSQs keys are row indices cast to short. "true" registers
                                    // the row once; any other value removes the entries for that
                                    // row.
                                    for(int mqCounter = 0; mqCounter<MQSQs.size(); mqCounter++){
                                        if(MQSQs.get(mqCounter)[0]==(short)questionCount){
                                            notInList = false;
                                            break;
                                        }
                                    }
                                    if(notInList){
                                        MQSQs.add(new short[]{(short)questionCount});
                                    }
                                }else{
                                    for(int mqCounter = 0; mqCounter<MQSQs.size(); mqCounter++){
                                        if(MQSQs.get(mqCounter)[0]==(short)questionCount){
                                            MQSQs.remove(mqCounter);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    //Load conditions stored within question for this item
                    if(doc.getElementsByTagName("Conditions").getLength() > 0){
                        NodeList nodes = doc.getElementsByTagName("Conditions").item(0).getChildNodes();
                        conditions = new Condition[nodes.getLength()];
                        int opCounter;
                        for(opCounter = 0; opCounter < nodes.getLength(); opCounter++){
                            conditions[opCounter] = new Condition();
                            // The equation attribute is optional and leaves label null. The value
                            // attribute must be present.
                            conditions[opCounter].label = nodes.item(opCounter).getAttributes().getNamedItem("equation") == null?null:nodes.item(opCounter).getAttributes().getNamedItem("equation").getNodeValue();
                            conditions[opCounter].value = nodes.item(opCounter).getAttributes().getNamedItem("value").getNodeValue();
                            NodeList groupNodes = nodes.item(opCounter).getChildNodes();
                            conditions[opCounter].groups = new AffectedItem[groupNodes.getLength()];
                            int opPosition = 0;
                            for(opPosition = 0; opPosition < groupNodes.getLength(); opPosition++){
                                conditions[opCounter].groups[opPosition] = new AffectedItem();
                                conditions[opCounter].groups[opPosition].position = new TextPair();
                                // Every group needs positionName and positionValue attributes, and
                                // every option child needs a name attribute.
                                conditions[opCounter].groups[opPosition].position.first = groupNodes.item(opPosition).getAttributes().getNamedItem("positionName").getNodeValue();
                                conditions[opCounter].groups[opPosition].position.second = groupNodes.item(opPosition).getAttributes().getNamedItem("positionValue").getNodeValue();
                                NodeList childNodes = groupNodes.item(opPosition).getChildNodes();
                                conditions[opCounter].groups[opPosition].options = new TextPair[childNodes.getLength()];
                                int childIndex = 0;
                                for(childIndex = 0; childIndex < childNodes.getLength(); childIndex++){
                                    conditions[opCounter].groups[opPosition].options[childIndex] = new TextPair();
                                    conditions[opCounter].groups[opPosition].options[childIndex].first = childNodes.item(childIndex).getAttributes().getNamedItem("name").getNodeValue();
                                    conditions[opCounter].groups[opPosition].options[childIndex].second = childNodes.item(childIndex).getTextContent();
                                }
                            }
                        }
                    }
                }catch(SAXException e){
                    // After a parse failure, the row is still built with whatever options and
                    // conditions were set before the exception.
                    e.printStackTrace();
                }catch(IOException e){
                    e.printStackTrace();
                }catch(ParserConfigurationException e){
                    e.printStackTrace();
                }
            }

            //Enable autocalc property for PUWER Risk Assessment reports
            if (this.ReportTitle.equals("PUWER RISK ASSESSMENT") || this.ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                // AutoCalc is forced to true for every row that already carries the property.
                int limit;
                if (this.ReportTitle.equals("PUWER RISK ASSESSMENT V2")){
                    limit=22;
                }
                else
                {
                    limit=30;
                }
                //Set AutoCalc property
                if (options != null) {
                    for (int i=0;i<options.length;i++)
                    {
                        if (options[i].first.equals("AutoCalc"))
                        {
                            options[i].second="true";
                            break;
                        }
                    }
                    // Rows 4 to 6, plus rows 17 and 18 (first title) or rows 13 and 14 (V2),
                    // always have any existing Enabled property set to true. A missing Enabled
                    // property is not added here.
                    if ((questionCount>=4 && questionCount<=6) || (this.ReportTitle.equals("PUWER RISK ASSESSMENT") && (questionCount==17 || questionCount==18)) || (this.ReportTitle.equals("PUWER RISK ASSESSMENT V2") && (questionCount==13 || questionCount==14)))
                    {
                        for (int i=0;i<options.length;i++)
                        {
                            if (options[i].first.equals("Enabled"))
                            {
                                options[i].second="true";
                                break;
                            }
                        }
                    }
                }


                // Rows are disabled only at report stage 1 and never for item 16. The row indices
                // counted here are indices into the combined rows of the main and second items.
                if (InspectionActivity.REPORT_STAGE==1 && this.ItemID!=16)
                {

                    // The title is always one of the two names here, so the middle test is true
                    // only for that title's own pair of rows. Rows 4 to 6, that pair, and rows at
                    // or past limit are handled below. Any other row gets here only when it has a
                    // non-empty options array.
                    if ((questionCount>=4 && questionCount<=6) || ((!this.ReportTitle.equals("PUWER RISK ASSESSMENT") || (questionCount>=17 && questionCount<=18)) && (!this.ReportTitle.equals("PUWER RISK ASSESSMENT V2") || (questionCount>=13 && questionCount<=14))) || questionCount>=limit || (options!=null && options.length!=0))
                    {
                        // Every test in the outer condition except the options one is excluded
                        // here. So options is non-empty whenever this branch runs.
                        if ((questionCount<4 || questionCount>6) && ((this.ReportTitle.equals("PUWER RISK ASSESSMENT") && (questionCount<17 || questionCount>18)) || (this.ReportTitle.equals("PUWER RISK ASSESSMENT V2") && (questionCount<13 || questionCount>14))) && questionCount<limit)
                        {
                            boolean isFoundEnabled=false;
                            for (int i=0;i<options.length;i++)
                            {
                                if (options[i].first.equals("Enabled"))
                                {
                                    options[i].second="false";
                                    isFoundEnabled=true;
                                    break;
                                }
                            }
                            if (isFoundEnabled==false)
                            {
                                // When there is no Enabled property, a new array is built with
                                // Enabled=false at index 0 and the old entries shifted up by one.
                                TextPair[] newOptions = new TextPair[options.length+1];
                                for (int i=0;i<newOptions.length;i++)
                                {
                                    if (i==0)
                                    {
                                        newOptions[0]=new TextPair();
                                        newOptions[0].first="Enabled";
                                        newOptions[0].second="false";
                                    }
                                    else
                                    {
                                        newOptions[i]=options[i-1];
                                    }
                                }
                                options=newOptions;
                            }
                        }
                        else if (questionCount>=limit && SubQuestionContents.get(3).equals("N"))
                        {
                            // Reading index 3 needs at least four stored answers. Since
                            // questionCount is at least limit (22 or 30) here, that many entries
                            // have already been added.
                            hidden = false;
                        }
                    }
                    else
                    {
                        //No properties given: add a disabled Enabled property
                        options = new TextPair[]{new TextPair()};
                        // Reached only for a row below limit, outside the forced-enabled rows,
                        // with null or empty options.
                        options[0].first="Enabled";
                        options[0].second="false";
                    }
                }



            }

            //Options between ^^ markers are added as separate questions
            if(fieldOptions != null){
                int markerPos1, markerPos2;
                markerPos1 = fieldOptions.indexOf('^');
                if(markerPos1>-1 && fieldOptions.charAt(markerPos1)=='^'){
                    // The marker is two '^' characters, so the options start two characters after
                    // the first '^'. For "x^^A,,B^^", realOptions becomes "A,,B^^". The second
                    // marker is then at 4, and the options are "A" and "B".
                    String realOptions = fieldOptions.substring(markerPos1 + 2);
                    if(realOptions!=null){
                        markerPos2 = realOptions.indexOf('^');
                        // A closing "^^" is required; a single '^' leaves the row with no extra
                        // questions.
                        if(markerPos2>-1&&realOptions.charAt(markerPos2+1)=='^'){
                            realOptions = realOptions.substring(0, markerPos2);
                            String[] ops = realOptions.split(",,");
                            String currentOptions = realOptions.replace(",,", " ");
                            // Consecutive rows with the same option list add these questions only
                            // once. previousOptions is updated even when nothing is added.
                            if(!previousOptions.equals(currentOptions)){
                                for(int counter = 0; counter < ops.length; counter++){
                                    if(!ops[counter].equals(" ")){
                                        // Each extra question of type 33 gets an "Empty" entry, so
                                        // SubQuestionContents stays index-aligned with sQ. Entries
                                        // equal to " " add neither a question nor an entry.
                                        sQ.add(new QuestionItem(reportItemID, items.get(questionCount).ItemID, ops[counter], 33, hidden, options, conditions, supportText, qPosition));
                                        SubQuestionContents.add("Empty");
                                    }
                                }
                            }
                            previousOptions = currentOptions;
                        }
                    }
                }
            }


            //Get stored answer, in lower case for field type 22
            if (items.get(questionCount).FieldType==22)
            {
                // Type 22 answers are lowercased so that they compare against the lowercase
                // "false" stored for blanks.
                fieldAnswer = items.get(questionCount).FieldAnswer.toLowerCase();
            }
            else
            {
                fieldAnswer = items.get(questionCount).FieldAnswer;
            }

            if(fieldAnswer.length() > 0) {
                SubQuestionContents.add(fieldAnswer);
            }
            else if (items.get(questionCount).FieldType==22){
                // if field has never been filled in
                // Set to false
                Boolean blankAnswer = false;
                SubQuestionContents.add(blankAnswer.toString());
            }
            else
            {
                // An empty stored answer falls back to the XML Answer property, or to "Empty".
                SubQuestionContents.add(subQIntAnswer);
            }

            //Create the question based on question type

            switch(items.get(questionCount).FieldType)
            {

                // Each type below builds a different subclass. The stored answer is added to
                // SubQuestionContents above, whatever the type.
                case 30:
                    //Extract the optionValues from the given fieldOptions
                    extractedName = new String[1];
                    // The question text is taken from fieldOptions through the one-element
                    // out-array and replaces the FieldName column.
                    optionValues = fieldOptionsExtractor(fieldOptions, (byte)3, extractedName);
                    optionLabels	= fieldOptionsExtractor(fieldOptions, (byte)5, null);
                    itemID = items.get(questionCount).ItemID;
                    fieldName = extractedName[0];

                    // Options beginning with '#' give the default answer from getIdentifier;
                    // otherwise it is "0".
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }else{
                        defaultFieldAnswer = "0";
                    }

                    ExpandedQuestionItem question = new ExpandedQuestionItem(reportItemID, itemID, fieldName, hidden, options, conditions, optionValues,optionLabels,defaultFieldAnswer, supportText, qPosition);
                    // The choice lists are filled after the question is already in sQ.
                    sQ.add(question);

                    //pass choiceIndexes and choicetext as arguments in the below function
                    initialiseSecondQuestion(fieldOptions,fieldAnswer,question.choiceTexts,question.choiceIndexes);
                    break;


                case 28:
                    extractedName = new String[1];
                    optionValues = fieldOptionsExtractor(fieldOptions, (byte)3, extractedName);

                    itemID = items.get(questionCount).ItemID;
                    fieldName = extractedName[0];

                    DropdownChoiceItem ddciQuestion = new DropdownChoiceItem(reportItemID, itemID, fieldName, hidden, options, conditions, optionValues, supportText, qPosition);
                    sQ.add(ddciQuestion);

                    initialiseSecondQuestion(fieldOptions,fieldAnswer,ddciQuestion.labels,ddciQuestion.codes);
                    break;

                case 42:
                    itemID = items.get(questionCount).ItemID;
                    // The first row of each item after the first takes its title from
                    // secondQuestionNames instead of FieldName. nextItemID holds the row index
                    // where the next item starts, and itemCounter is that item's index among the
                    // second questions. For example, if the main item has 5 rows, row 5 gets
                    // secondQuestionNames[0]. This relies on the names being read in the same
                    // order as the items appear in the main query.
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    ButtonItem ibuttonquestion = new ButtonItem(reportItemID,itemID,fieldName,hidden,options,conditions, items.get(questionCount).SectionOptions, supportText, qPosition);
                    sQ.add(ibuttonquestion);
                    break;

                case 27:
                    extractedName = new String[1];
                    optionValues = fieldOptionsExtractor(fieldOptions, (byte)3, extractedName);

                    itemID = items.get(questionCount).ItemID;
                    fieldName = extractedName[0];

                    //Section options used as label
                    MultiChoiceItem mci = new MultiChoiceItem(reportItemID, itemID, fieldName, hidden, options, conditions, optionValues, items.get(questionCount).SectionOptions, supportText, qPosition);
                    sQ.add(mci);

                    initialiseSecondQuestion(fieldOptions,fieldAnswer,mci.labels,mci.codes);

                    break;


                case 20:
                case 1:
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int qType = items.get(questionCount).FieldType;
                    // Unlike types 30, 35 and 31, the default here is "-1".
                    defaultFieldAnswer = "-1";
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }
                    DictionaryItem dictionaryQuestion = new DictionaryItem(reportItemID, itemID, fieldName, qType, hidden, options, conditions, defaultFieldAnswer, supportText, qPosition);
                    //If field options is specified
                    if(fieldOptions != null){
                        //Check if there is a hash
                        if(fieldOptions.lastIndexOf('#') > -1){
                            // The dictionary name is the text after the last '#': "#id#Colours"
                            // gives "Colours".
                            dictionaryQuestion.setDictionary(fieldOptions.substring(fieldOptions.lastIndexOf('#') + 1));
                        }else{
                            dictionaryQuestion.setDictionary(fieldOptions);
                        }
                        // When that dictionary has no entries, the name between '<' and '>' is
                        // tried. "#ItemName#" is replaced by ItemName, and a missing bracket loads
                        // null.
                        if(dictionaryQuestion.dictionary.lst_DictionaryEntries == null || dictionaryQuestion.dictionary.lst_DictionaryEntries.size() == 0){
                            String name;
                            // indexOf results are narrowed to short, and -1 stays -1.
                            short startIndex = (short)fieldOptions.indexOf("<"), endIndex = (short)fieldOptions.indexOf(">");
                            if(startIndex == -1 || endIndex == -1){
                                name = null;
                            }else{
                                name = fieldOptions.substring(startIndex + 1, endIndex);
                                if(name.equals("#ItemName#")){
                                    name = ItemName;
                                }
                            }
                            dictionaryQuestion.dictionary.loadDictionary(name);
                        }
                    }
                    sQ.add(dictionaryQuestion);
                    break;

                case 23:
                case 34:
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int hintType = items.get(questionCount).FieldType;
                    defaultFieldAnswer = "-1";
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }
                    CalcItem calcQuestion = new CalcItem(reportItemID,itemID,fieldName,hintType,hidden,options, conditions, defaultFieldAnswer, supportText, qPosition);
                    sQ.add(calcQuestion);
                    break;
                case 35:
                case 31:
                    //Find the correct field options to use
                    int startIndex = 0;
                    // For type 35 and 31, fieldOptions must be non-null and non-empty, because
                    // charAt(0) is read before any check. For "#ab#x+y", indexOf('#',1) is 3, so
                    // the equation starts at "x+y". With no second '#', startIndex is 0 and the
                    // whole string is used.
                    if(fieldOptions.charAt(0) == '#'){
                        startIndex = fieldOptions.indexOf('#', 1) + 1;
                    }
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int calcType = items.get(questionCount).FieldType;
                    defaultFieldAnswer = "0";
                    if(fieldOptions != null && fieldOptions.length() > 0 && fieldOptions.charAt(0) == '#'){
                        defaultFieldAnswer = getIdentifier(fieldOptions);
                    }
                    //Extract the inputs from the field option string that is given and then replace the inputs with values
                    EquationItem calcEquationQuestion = new EquationItem(reportItemID,itemID,fieldName,calcType,hidden,options, conditions, defaultFieldAnswer, null, supportText, qPosition);
                    // The question is added to sQ before prepareEquation runs, so the list passed
                    // in already holds it at its final position.
                    sQ.add(calcEquationQuestion);
                    Object o[] = prepareEquation(questionCount, fieldOptions.substring(startIndex),sQ);
                    calcEquationQuestion.equation = (String)o[0];
                    // When prepareEquation returns no inputs, calcInputs stays null.
                    if(o[1]!=null)
                        calcEquationQuestion.calcInputs = (ArrayList<GroupedCalcInput>)o[1];
                    break;
                default:
                    itemID = items.get(questionCount).ItemID;
                    fieldName = (questionCount == nextItemID)?secondQuestionNames[itemCounter]:fieldName;
                    int fieldType = items.get(questionCount).FieldType;
                    sQ.add(new QuestionItem(reportItemID,itemID,fieldName,fieldType,hidden,options, conditions, supportText, qPosition));
            }
            //Remember where the questions of the next item start
            if(questionCount + 1 < items.size()){
                if(items.get(questionCount).ItemID != items.get(questionCount + 1).ItemID){
                    // Item boundaries are found by comparing neighbouring rows, so all rows of one
                    // ItemID must be contiguous. The ORDER BY on ItemPosition keeps them together.
                    nextItemID = (short)(questionCount + 1);
                    itemCounter++;
                    // fieldCount is set only while it is -1, so it records where the first item's
                    // rows end. For example, 5 rows for the main item gives 5. It is not reset by
                    // this method.
                    if(fieldCount==-1)
                        fieldCount = nextItemID;
                }
            }
        }
        //Add a trailing placeholder item when there is more than one question
        if(items.size() > 1){
            // The placeholder uses the no-argument constructor, so its text, options and
            // conditions are null. It has no SubQuestionContents entry.
            QuestionItem dummyQuestion = new QuestionItem();
            dummyQuestion.type = 150;
            sQ.add(dummyQuestion);
        }
        return sQ;
    }
}
