package com.obleria.code;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AbsListView;
import android.widget.Button;

import com.obleria.R;
import com.obleria.database.InspectionDatabaseHelper;
import com.obleria.database.ReportPhoto;
import com.obleria.utility.PhotoProcessing;
import com.obleria.utility.TextPair;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.List;

@SuppressLint({ "NewApi", "DefaultLocale" })
public class ReportEditItem extends OrmLiteBaseActivity<InspectionDatabaseHelper> implements AbsListView.OnScrollListener
{			
	Button btn_ActionLog, btn_Photo;	
	PhotoProcessing ProcessPhoto;
	
	int ItemID, ReportID;
	String ItemName;
	String EditMode;
	byte photoPrompt;
	byte aLPrompt;
	
	// item data holder
	class AffectedItem
	{
		TextPair[] options;
		TextPair position=null;
	}
	
	
	//start taking photo with the device camera
	private void startCamera()
	{
		// prepare photo processing object
		this.ProcessPhoto = new PhotoProcessing(this, this.EditMode, this.ReportID, this.ItemID, this.ItemName, null, this.btn_Photo);
	    //start the Camera
		this.ProcessPhoto.buttonCamera_takePhoto();		
	}
	

	//Returns amount of photos related to the ItemID and ReportID
	public int getPhotosAmt()
	{
		//open photo table
		Dao<ReportPhoto, Object> photoDao;
		try 
		{
			photoDao = getHelper().getReportPhotoDao();
			QueryBuilder<ReportPhoto, Object> qb = photoDao.queryBuilder();
			// Only the row count is used, so a single column is fetched.
			qb.selectColumns("ReportID");
			qb.where()
				.eq("ReportID", this.ReportID)
					.and()
					.eq("ItemID", this.ItemID);
			List<ReportPhoto> list = photoDao.query(qb.prepare());
			return list.size();
		} catch (SQLException e) {
			e.printStackTrace();
			// A query failure counts as no photos, which makes the photo prompt appear.
			return 0;
		}
	}	
	


	
	@Override
	 public void onDestroy()
	 {
		 super.onDestroy();
		 // if the processing of taking photos is active, destroy the object
		 if (this.ProcessPhoto != null)
		 {
			 this.ProcessPhoto.finalise();
			 this.ProcessPhoto = null;
		 }
	 }	
		
	// Returns true when a dialog is shown, so the caller must not save yet; the dialog's buttons
	// continue the flow. Prompts only when photoPrompt is positive and no photo exists.
	private boolean processPhotoPrompt( final String editMode )
	{
		if (this.photoPrompt > 0 )
		{
			if (this.getPhotosAmt() == 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_message_photo_take));
	
				builder.setPositiveButton
				(
					getResources().getString(R.string.words_ok), 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int itemSelect)
						{
							
							ProcessPhoto = new PhotoProcessing(ReportEditItem.this, editMode, ReportID, ItemID, ItemName, null, btn_Photo);
							ProcessPhoto.buttonCamera_takePhoto();
						}
					}
				);
				// Only a photoPrompt of 1 offers Cancel; higher values show only OK, so the button
				// choices lead only to the camera.
				if (this.photoPrompt == 1)
				{
					builder.setNegativeButton
					(
						getResources().getString(R.string.words_cancel), 
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int itemSelect)														
							{
								// Cancel moves on to the action log prompt and saves directly only
								// if that prompt is not shown.
								if (!processActionLogPrompt(editMode))
									save();
							}
						}
					);
				}			
				builder.create().show();
				return true;
			}
		}			
		return false;
	}
	
	private boolean processActionLogPrompt( String mode )
	{
		if (this.aLPrompt > 0 )
		{
			// Index 2 is the right-hand compound drawable; when it is null, the action log is
			// treated as not yet recorded.
			if(this.btn_ActionLog.getCompoundDrawables()[2]==null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_message_action_log_take));
	
				builder.setPositiveButton
				(
					getResources().getString(R.string.words_ok),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int itemSelect)
						{
							btn_ActionLog.performClick();
						}
					}
				);		
				// As with photos, only an aLPrompt of 1 lets the user skip the action log and
				// save.
				if(this.aLPrompt==1)
				{
					builder.setNegativeButton
					(
						getResources().getString(R.string.words_cancel), 
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int itemSelect)
							{
								dialog.cancel();
								save();
							}
						}
					);
				}
				builder.create().show();
				return true;
			}			
		}			
		return false;
	}	
}
