/*
 * Shows a profile picture with a pencil overlay and runs configured actions when tapped. Bindings
 * supply the main, pencil and fallback images, either as image ids fetched asynchronously through
 * Logix or, for the main image, as base64 text. Each image setter stores a drawable and calls
 * invalidate, which decides what to show. invalidate prefers the bound profile image over the
 * fallback, and once both a picture and a pencil are present it shifts the pencil left by half the
 * picture's width so the two overlap.
 */
package templates;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.utils.Visual;

public class ProfileEditIcon extends ExtElement {
	
	private ImageView profile_main_icon;
	private ImageView profile_pencil_icon;
	private RelativeLayout profile_edit_layout;
	/**
	 * Fallback picture; invalidate also overwrites it with whatever picture it displays, and
	 * setPencilMargins measures its width.
	 */
	private Drawable defaultProfileIcon = null;
	private Drawable profileIcon;
	private Drawable pencilIcon;
    private int profileEditLayoutWidth;
	private Bitmap defaultProfileImage;

	/**
	 * init runs explicitly after the superclass constructor, so mView and the child views exist
	 * once construction returns.
	 */
	public ProfileEditIcon(Context ctx, Element b, Configuration c) {
		super(ctx, b, c);
		init();
	}

	@Override
	void init() {
		LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mView = li.inflate(R.layout.profile_edit_icon, null);
    	initViews();
	}

	private void initViews() {
		profile_main_icon = (ImageView) mView.findViewById(R.id.profile_main_icon);
		profile_pencil_icon = (ImageView) mView.findViewById(R.id.profile_pencil_icon);
		profile_edit_layout = (RelativeLayout) mView.findViewById(R.id.profile_edit_layout);
		
		// Only events of type 0 attach a click handler; each one replaces the previous listener,
		// so a tap runs only the last such event's actions.
		for(final Event event : mConfiguration.getEventsList()) {
			if (event.getType() != 0) continue;
			mView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logix.getInstance().getActionManager().putActions(event.getActionsList(), ProfileEditIcon.this);
				}
			});
		}
		
	}

	/**
	 * Targets 2, 3 and 6 set the main, pencil and fallback images. Only target 2 resolves its
	 * value through getData; the other two parse b.getValue() as an id. Targets 4 and 5 are
	 * ignored, and any target without a case shows a toast.
	 */
	public void setBindingValue(int target, Binding b, Dataset dataset) {
		Integer imageID;
		switch (target) {
		case 0:
			setPadding(b.getValue());
			break;
		case 1:
			setMargins(b.getValue());
			// Margins go on fresh LinearLayout params, replacing whatever params mView had before.
			LayoutParams params = new LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	params.setMargins(mMarginLeft, mMarginTop, mMarginRight, mMarginBottom);
	    	mView.setLayoutParams(params);
			break;
		case 2:
			try {
				String id_or_bytecode = getData(b, dataset);
				imageID = null;
				try {
					// A numeric value is fetched below as an image id; anything else is decoded as
					// base64 image data and shown at once.
					imageID = Integer.parseInt(id_or_bytecode);
				} catch(Exception e) {
					if (id_or_bytecode != null) {
						Bitmap image = Visual.base64ToBitmap(id_or_bytecode);
						profileIcon = new BitmapDrawable(mContext.getResources(), image);
						setProfileImage(((BitmapDrawable) profileIcon).getBitmap());
					}
				}
			
				if (imageID != null) {
					Logix.getInstance().getImage(imageID, new ICallback() {
				    	@Override
				        public void success(Object imageData) {
				            final Drawable d = new BitmapDrawable(
				            		mContext.getResources(),
				            		(Bitmap) imageData);
				            
				            ((Activity)mContext).runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				                		setProfileImage(((BitmapDrawable)d).getBitmap());
				                	}
				                }
							});
				        }
				    	@Override
				    	public void failure() {
				    		
				    	}
				    });
				}
			} catch (Exception e) {
				// Any failure while decoding or requesting clears the bound picture, so invalidate
				// falls back to defaultProfileIcon.
				profileIcon = null;
				setProfileImage(null);
			}
			break;
		case 3:
			try {
				imageID = Integer.parseInt(b.getValue());
				Logix.getInstance().getImage(imageID, new ICallback() {
			    	@Override
			        public void success(Object imageData) {
			            final Drawable d = new BitmapDrawable(
			            		mContext.getResources(),
			            		(Bitmap) imageData);
			            
			            ((Activity)mContext).runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                		setPencilImage(((BitmapDrawable)d).getBitmap());
			                	}
			                }
						});
			        }
			    	@Override
			    	public void failure() {
			    		
			    	}
			    });
			} catch (Exception e) {
			}
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			try {
				imageID = Integer.parseInt(b.getValue());
				Logix.getInstance().getImage(imageID, new ICallback() {
			    	@Override
			        public void success(Object imageData) {
			            final Drawable d = new BitmapDrawable(
			            		mContext.getResources(),
			            		(Bitmap) imageData);
			            
			            ((Activity)mContext).runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			                		setDefaultProfileImage(((BitmapDrawable)d).getBitmap());
			                	}
			                }
						});
			        }
			    	@Override
			    	public void failure() {
			    		
			    	}
			    });
			} catch (Exception e) {
			}
			break;
		default:
			Toast.makeText(mContext, "Tempate 66 not enougth data!", Toast.LENGTH_LONG).show();
			break;
		}
	}
	
	private void setPencilMargins() {
		try {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profile_pencil_icon.getLayoutParams();
            if (params == null) {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            // A negative left margin of half the picture's width pulls the pencil onto the
            // picture: a 120 px wide picture gives -60. If defaultProfileIcon is null, the
            // exception is swallowed and the pencil keeps its position.
            params.setMargins(-defaultProfileIcon.getIntrinsicWidth()/2, 0, 0, 0);
            profile_pencil_icon.setLayoutParams(params);
            profile_pencil_icon.requestLayout();
		} catch(Exception e) {
			
		}
	}

	@Override
	public void failBinding(Binding b) {

	}
	
	/**
	 * Picks the drawable to show: the bound profile icon, else the fallback. The chosen one is
	 * written back to defaultProfileIcon, so after a later setProfileImage(null) the last shown
	 * picture stays on screen rather than the earlier fallback image. setPencilMargins also relies
	 * on that write, since it measures defaultProfileIcon.
	 */
	private void invalidate() {
		BitmapDrawable d = null;
		BitmapDrawable pencil = null;
		
		if (profileIcon != null)
			d = (BitmapDrawable)profileIcon;
		else if (defaultProfileIcon != null)
			d = (BitmapDrawable)defaultProfileIcon;
		
		if (pencilIcon != null)
			pencil = (BitmapDrawable)pencilIcon;
		
		if (d != null) {
			defaultProfileIcon = d;
			try {
				// TODO можем пытаться отрисовать крив изображение!!!
				profile_main_icon.setImageDrawable(d);
	            // The minimum size follows the bitmap's pixel size so the view does not shrink
	            // below the image.
	            profile_main_icon.setMinimumWidth(d.getBitmap().getWidth());
	            profile_main_icon.setMinimumHeight(d.getBitmap().getHeight());
	        } catch(Exception e) {
	        	profile_main_icon.invalidate();
	        }
	        profile_main_icon.invalidate();
		}
		
		if (pencil != null) {
			try {
				// TODO можем пытаться отрисовать крив изображение!!!
				profile_pencil_icon.setImageDrawable(pencil);
				profile_pencil_icon.setMinimumWidth(pencil.getBitmap().getWidth());
				profile_pencil_icon.setMinimumHeight(pencil.getBitmap().getHeight());
            } catch(Exception e) {
            	profile_pencil_icon.invalidate();
            }
            profile_pencil_icon.invalidate();
		}
		
		// The overlap margin is computed only once both images exist, since it measures the
		// picture.
		if ((pencil != null) && (d != null)) {
			setPencilMargins();
	        profile_edit_layout.invalidate();
		}
	}
	
	@SuppressLint("NewApi")
	private void setProfileImage(Bitmap image) {
		if (image != null) {
			profileIcon = new BitmapDrawable(image);
		} else {
			profileIcon = null;
		}
		invalidate();	
	}
	
	@SuppressLint("NewApi")
	private void setPencilImage(Bitmap image) {
		if (image != null) {
			pencilIcon = new BitmapDrawable(image);
		} else {
			pencilIcon = null;
		}
		invalidate();	
	}
	
	@SuppressLint("NewApi")
	public void setDefaultProfileImage(Bitmap image) {
		if (image != null) {
			defaultProfileIcon = new BitmapDrawable(image);
		} else {
			defaultProfileIcon = null;
		}
		invalidate();	
	}

}
