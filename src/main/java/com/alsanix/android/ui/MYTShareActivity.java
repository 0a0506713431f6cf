/*
 * Lets the user share a tour or a single tour stop to Twitter, Facebook or Google+, with an
 * optional image and message, and takes camera photos for that purpose. Callers start it through
 * the static factories, which pass the tour or stop and the chosen share item as extras. The
 * hosted MYTShareFragment reads that data back through the listener getters and calls share() with
 * a service, a message and an image. Twitter and Google+ receive an ACTION_SEND intent whose image
 * is a media store copy made by getContentUri, with a web share URL used when the app is missing.
 * Facebook either shows a link dialog directly or, for a camera photo, logs in, uploads the photo
 * through the Graph API and then shows the dialog with the uploaded image. Media store rows
 * created for sharing are recorded in mMediaStoreURIs and deleted in onDestroy.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.share.MYTShareFragment;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAIntentUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

import org.json.JSONException;

/**
 * Implements the share fragment's listener: the fragment drives the UI and calls back here for the
 * tour data, camera capture and the actual sharing.
 */
public class MYTShareActivity extends MYTAbstractActivity implements MYTShareFragment.FragmentListener{
    public static final  String               FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * share() compares its service argument against FACEBOOK, TWITTER and GOOGLE_PLUS; any other
     * value shares nothing.
     */
    public static final  String               FACEBOOK = "facebook";
    public static final  String               TWITTER = "twitter";
    public static final  String               GOOGLE_PLUS = "googleplus";
    public static final  String               GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";
    public static final  String               TWITTER_PACKAGE = "com.twitter.android";
    /**
     * Camera photos are named prefix + current millis + suffix; getContentUri also relies on the
     * suffix when it names copies.
     */
    private static final String               PHOTO_FILE_PREFIX   = "talverix-photo-";
    private static final String               PHOTO_FILE_SUFFIX   = ".jpg";
    /**
     * Used both as the type of the send intents and as the MIME type passed to the media scanner.
     */
    private static final String               PHOTO_IMAGE_MIME_TYPE = "image/*";
    /**
     * The publish permission requested at Facebook login; loginToFacebook skips the login only
     * when the current token already holds all of these.
     */
    private static final List<String>         PERMISSIONS = Collections.singletonList("publish_actions");
    /**
     * Request code that separates a camera result from the Facebook results arriving in
     * onActivityResult.
     */
    private static final int                  REQUEST_TAKE_PHOTO = 1;
    /**
     * Intent extra keys; each factory sets exactly one of the tour and stop keys, plus the share
     * item.
     */
    private static final String               TOUR_EXTRA = "TOUR_EXTRA";
    private static final String               TOURSTOP_EXTRA = "TOURSTOP_EXTRA";
    private static final String               SHARE_ITEM_EXTRA = "SHARE_ITEM_EXTRA";
    /**
     * Bundle key that keeps mPhotoTargetUri across recreation while the camera app is in front.
     */
    private static final String               PHOTO_TARGET_URI_STATE = "PHOTO_TARGET_URI_STATE";

    private MYTTour                           mTour;
    private MYTTourStop                       mTourStop;
    /**
     * The image the fragment shows: first the capture file's URI, then the media store URI
     * reported when the scan finishes.
     */
    private Uri                               mPhotoSourceUri;
    /**
     * File URI the camera writes to; set only in dispatchTakePictureIntent and restored from the
     * saved state.
     */
    private Uri                               mPhotoTargetUri;
    /**
     * Receives the Facebook login and share results forwarded from onActivityResult; it is created
     * even when the SDK is not initialised, so that forwarding needs no null check.
     */
    private CallbackManager                   mCallbackManager;
    /**
     * Null whenever the Facebook SDK is not initialised; share() then ignores Facebook requests.
     */
    private ShareDialog                       mShareDialog;
    /**
     * State of the current share call. share() sets it, and the Facebook callbacks read it after
     * share() has returned; uploadUserPicture replaces mSharedImagePath with the uploaded photo's
     * URL.
     */
    private MYTShareFragment.ImageItem        mSharedImageItem;
    private String                            mSharedImagePath;
    private String                            mSharedMessage;
    /**
     * The chosen share target from the intent; its mId becomes utm_source in the generated links.
     */
    private MYTShareSelectionDialogFragment.ShareItem mShareItem;

    /** Delete media items stored in media store onDestroy */
    private HashMap<String,Uri> mMediaStoreURIs = new HashMap();

    /**************************** STATIC FACTORY METHODS ******************************************/

    public static Intent startActivity(Activity callingActivity, MYTTourStop stop, MYTShareSelectionDialogFragment.ShareItem shareItem){
        // Puts the stop and the share item in as extras, starts the activity and returns the
        // intent it used; the cast selects the Parcelable overload of putExtra.
        Intent intent = new Intent(callingActivity, MYTShareActivity.class);
        intent.putExtra(TOURSTOP_EXTRA, (Parcelable) stop);
        intent.putExtra(SHARE_ITEM_EXTRA, shareItem);
        callingActivity.startActivity(intent);
        return intent;
    }

    /**
     * Same as the stop factory but with a tour, so isSharingTour() is true in the started
     * activity.
     */
    public static Intent startActivity(Activity callingActivity, MYTTour tour, MYTShareSelectionDialogFragment.ShareItem shareItem){
        Intent intent = new Intent(callingActivity, MYTShareActivity.class);
        intent.putExtra(TOUR_EXTRA, (Parcelable) tour);
        intent.putExtra(SHARE_ITEM_EXTRA, shareItem);
        callingActivity.startActivity(intent);
        return intent;
    }

    /*********************************** LIFECYCLE ************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);
        ButterKnife.bind(this, this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mCallbackManager = CallbackManager.Factory.create();
        // Facebook's parts need its SDK, which is not initialised in an app without a Facebook app
        // id; the other services still share then.
        mShareDialog = FacebookSdk.isInitialized() ? new ShareDialog(this) : null;
        // Share outcomes are only logged when MYTApplication.isDebugging() is true; the user is
        // told nothing about success or failure.
        if (mShareDialog != null) mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                if (MYTApplication.isDebugging()) Log.d("MYT","Sharer.onSuccess " + result);
            }

            @Override
            public void onCancel() {
                if (MYTApplication.isDebugging()) Log.d("MYT","Sharer.onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                if (MYTApplication.isDebugging()) Log.d("MYT","Sharer.onError " + error);
            }
        });
        // A successful login continues the photo flow started by loginToFacebook. The result
        // arrives through onActivityResult and mCallbackManager, and uploadUserPicture then runs
        // on the state that share() stored.
        if (mShareDialog != null) LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        if (MYTApplication.isDebugging()) Log.d("MYT","LoginResult.onSuccess " + loginResult);
                        uploadUserPicture();
                    }

                    @Override
                    public void onCancel() {
                        if (MYTApplication.isDebugging()) Log.d("MYT","LoginResult.onCancel");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (MYTApplication.isDebugging()) Log.d("MYT","LoginResult.onError " + exception);
                    }
                });

        // Either extra may be absent; if both are present, isSharingTour() makes the tour win
        // everywhere.
        mTour = getIntent().getParcelableExtra(TOUR_EXTRA);
        mTourStop = getIntent().getParcelableExtra(TOURSTOP_EXTRA);
        mShareItem = getIntent().getParcelableExtra(SHARE_ITEM_EXTRA);
        // Restores the camera target, which is needed when the activity was recreated while the
        // camera app was open.
        if (savedInstanceState != null) {
            mPhotoTargetUri = savedInstanceState.getParcelable(PHOTO_TARGET_URI_STATE);
        }

        // A tour or a stop extra is required (the tour factory supplies no stop). Without either
        // the activity fails at creation.
        if(mTour == null && mTourStop == null)
            throw new IllegalStateException("Cannot start ShareActivity without a tour or a stop selected");

        // A tour gives share_tour, a stop whose isSubStop() is true gives share_section, and any
        // other stop gives share_stop; mTourStop is non-null in the last two cases because of the
        // check above.
        setTitle(isSharingTour() ? getString(R.string.share_tour) : mTourStop.isSubStop() ? getString(R.string.share_section) : getString(R.string.share_stop));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        removeImagesFromMediaStore(); // we add some images to it (i.e. tour stop pic from cache) to be shared.
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PHOTO_TARGET_URI_STATE, mPhotoTargetUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwarded first and for every request code, so Facebook login and share dialogs complete
        // their callbacks; camera results are handled below.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK ) {
            // photo taken with the camera; scan it into the media store before showing it

            JSASimpleMediaScanner.SimpleMediaScannerConnectionClient client = new JSASimpleMediaScanner.SimpleMediaScannerConnectionClient(){

                @Override
                public void onScanCompleted(String path, Uri uri) {

                    // Replaces the file URI set in dispatchTakePictureIntent with the content URI
                    // that the scan returned.
                    mPhotoSourceUri = uri;
                    runOnUiThread(mExternalInitialiseImageFragmentRunnable); // ensures still running in UI thread for UI updates

                }

                @Override
                public void onScansCompleted(String[] paths, Uri[] uris) {}
            };
            // mPhotoTargetUri is set before the camera is launched. A result with
            // REQUEST_TAKE_PHOTO is only expected after dispatchTakePictureIntent has run, so it
            // is non-null here; it is kept in the instance state if the activity is recreated.
            new JSASimpleMediaScanner(client, getApplicationContext(), mPhotoTargetUri.getPath(), PHOTO_IMAGE_MIME_TYPE).scan();
        }
    }

    /**
     * Tells the share fragment to show the captured picture, which it reads through
     * getPhotoSourceUri; this relies on the fragment at R.id.fragment being a MYTShareFragment.
     */
    private final Runnable mExternalInitialiseImageFragmentRunnable = new Runnable() {
        @Override
        public void run() {
            MYTShareFragment fragment = (MYTShareFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
            fragment.initialiseTakenPicture();
        }
    };

    /****************************** OPTIONS MENU ******************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up closes the screen; super still runs, and its result is returned.
        if(id==android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    /********************************* COLORS *****************************************/

    @Override
    protected void recolorActionBar() {
        // Both recolor hooks make the same palette call, so the bar and its text stay matched.
        recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
    }

    @Override
    protected void recolorActionBarText() {
        recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
    }

    /********************************* LISTENERS **************************************/

    // to share a tour, this will be true
    @Override
    public boolean isSharingTour() {
        // A tour takes priority, so a stop passed together with a tour is ignored by the sharing
        // and link code.
        return mTour != null;
    }

    @Override
    public MYTTour getTour() {
        return mTour;
    }

    @Override
    public MYTTourStop getTourStop() {
        return mTourStop;
    }

    @Override
    public void takeCameraPicture() {
        // Called by the fragment; nothing happens when no camera app exists or the pictures
        // directory cannot be written.
        dispatchTakePictureIntent();
    }

    @Override
    public Uri getPhotoSourceUri() {
        // Null until dispatchTakePictureIntent has run.
        return mPhotoSourceUri;
    }

    @Override
    public Uri getPhotoTargetUri() {
        return mPhotoTargetUri;
    }

    @Override
    public MYTShareSelectionDialogFragment.ShareItem getShareItem() {
        return mShareItem;
    }


    /************************************ HELPERS **************************************/

    private void dispatchTakePictureIntent() {
        // This first intent only checks that some activity handles image capture; a fresh intent
        // is built for the launch.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) == null) {
            return;
        }

        // Photos go to the shared public Pictures directory; shareWithFacebook treats "Pictures"
        // in a path as the mark of such a photo.
        File temp = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        // success stays true when the directory already exists, and canWrite then decides.
        boolean success = true;
        if (!temp.exists()) {
            success = temp.mkdirs();
        }
        if (success && temp.canWrite()){
            // The millisecond timestamp gives each capture a distinct name, for example
            // "talverix-photo-1400000000000.jpg".
            String fileName = PHOTO_FILE_PREFIX + System.currentTimeMillis() + PHOTO_FILE_SUFFIX;
            File imageFile = new File(temp, fileName);
            // Both URIs point at the file before capture; the source URI is later replaced by the
            // scanned content URI.
            mPhotoTargetUri = Uri.fromFile(imageFile);
            mPhotoSourceUri = mPhotoTargetUri;
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoTargetUri);
            // The chooser lets the user pick a camera app, which writes to EXTRA_OUTPUT; the
            // result returns with REQUEST_TAKE_PHOTO.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.import_using)), REQUEST_TAKE_PHOTO);
        }
    }

    @Override
    public void share(String service, String message, MYTShareFragment.ImageItem imageItem) {

        // Nothing is stored while offline, so the previous share state is kept.
        if (!JSANetworkUtil.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        // Kept in fields because the Facebook path finishes asynchronously, in callbacks that read
        // them.
        mSharedImageItem = imageItem;
        mSharedMessage   = message;

        if(imageItem!=null) {
            mSharedImagePath = imageItem.mFilePath.replace("file://", "");
        }else{
            // An empty path means no image: getContentUri then returns null, and the Facebook path
            // shares only a link.
            mSharedImagePath = "";
        }

        // Facebook is skipped when the SDK dialog is absent, and an unrecognised service does
        // nothing.
        if (service.equals(TWITTER)) {
            shareWithTwitterNew();

        }else if(service.equals(FACEBOOK) && mShareDialog != null){
            shareWithFacebook();

        }else if(service.equals(GOOGLE_PLUS)){
            shareWithGoogle();
        }

    }

    /**
     * Builds the tweet web-intent URL and pins the intent to each resolving activity whose
     * lower-cased package contains packageName. With several matches the last one wins; with none,
     * the default handler opens the URL.
     */
    private void shareTwitter(String packageName, String message, String url) {
        String text = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                urlEncode(message), urlEncode("https://www.google.com/"));
        Intent tweetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(text));

        PackageManager pm = getPackageManager();
        List<ResolveInfo> lract = pm.queryIntentActivities(tweetIntent, 0);
        for (ResolveInfo ri : lract) {
            if (ri.activityInfo.packageName.toLowerCase().contains(packageName)) {
                tweetIntent.setPackage(ri.activityInfo.packageName);
            }
        }

        startActivity(tweetIntent);
    }

    /**
     * Tries the Twitter app with the web-intent URL, and otherwise opens the same URL typed as
     * text/html.
     */
    private void shareWithTwitter(){
        String text = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                urlEncode(mSharedMessage), urlEncode("viewer.example"));

        Intent      intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.twitter.android");
        intent.setData(Uri.parse(text));

        if (JSAIntentUtil.isIntentAvailable(this, intent)) {
            if (MYTApplication.isDebugging()) JSALogUtil.e("Using twitter app");
            startActivity(intent);
        } else {
            if (MYTApplication.isDebugging()) JSALogUtil.e("No twitter app!");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(text), "text/html");
            startActivity(intent);
        }
    }

    /**
     * The Twitter path share() uses: it sends the message, the link and the media store image copy
     * to the Twitter app, or opens the tweet web intent when the app cannot take them.
     */
    private void shareWithTwitterNew(){
        try {
            Intent      shareIntent = new Intent(Intent.ACTION_SEND);

            // Null when there is no image or the copy failed; the intent then carries a null
            // stream extra.
            Uri         contentUri  = getContentUri(mSharedImagePath);
            String linkToShare = generateLinkToShare();

            // For example, message "Great tour" and link L give "Great tour L"; a stop that cannot
            // be shared gives an empty link and leaves a trailing space.
            String fullMessage = mSharedMessage + " " + linkToShare;

            shareIntent.setType(PHOTO_IMAGE_MIME_TYPE);
            shareIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage(TWITTER_PACKAGE);

            if (JSAIntentUtil.isIntentAvailable(this, shareIntent)) {
                if (MYTApplication.isDebugging()) JSALogUtil.e("Using twitter app");
                startActivity(shareIntent);

            } else {
                // The web form takes the text and the url as separate parameters instead of the
                // combined message.
                String text = String.format("https://twitter.com/intent/tweet?text=%s&url=%s",
                        urlEncode(mSharedMessage), urlEncode(linkToShare));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(text), "text/html");
                startActivity(intent);
            }

        }catch (Exception exception){
            // Any failure, including having no browser for the fallback, is printed and reported
            // instead of crashing the activity.
            exception.printStackTrace();
            MYTRaygunUtil.sendException(exception);
        }
    }

    /**
     * Uploads at once when the current token holds every permission in PERMISSIONS; otherwise it
     * starts a login, and the login callback from onCreate calls uploadUserPicture on success. A
     * cancelled or failed login ends the flow with only a debug log.
     */
    private void loginToFacebook(){
        if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().containsAll(PERMISSIONS)) {
            // already logged in, so upload user photo
            uploadUserPicture();
        } else {
            // login first
            LoginManager.getInstance().logInWithPublishPermissions(this, PERMISSIONS);
        }
    }

    private void shareWithFacebook() {
        // Paths under a Pictures directory, where dispatchTakePictureIntent stores camera photos,
        // are local files with no web URL, so they are uploaded first; cached or empty paths go
        // straight to the link dialog.
        if(mSharedImagePath.contains("Pictures")){
            // take image, and upload to user gallery
            loginToFacebook();

        }else{
            shareWithFacebookSDK();

        }
    }

    private void shareWithFacebookSDK(){
        // When the dialog cannot show link content, nothing happens and the user sees no message.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder();
            // Title and description come from the tour or the stop; Html.fromHtml turns the HTML
            // description into plain text.
            linkBuilder.setContentTitle(isSharingTour() ? mTour.mName : mTourStop.getName());
            linkBuilder.setContentDescription(String.valueOf(Html.fromHtml(isSharingTour() ? mTour.getDescription() : mTourStop.getPointDescription())));
            // Empty for a stop whose canShareStop() is false, and the post then has no link.
            if(!TextUtils.isEmpty(generateLinkToShare()))
                linkBuilder.setContentUrl(Uri.parse(generateLinkToShare()));

            // An http path is either a cached image or, after uploadUserPicture, the uploaded
            // photo's source URL.
            if(!TextUtils.isEmpty(mSharedImagePath)) {
                // we have a photo for tourstop etc
                if(mSharedImagePath.startsWith("http")){
                    // image from cache
                    linkBuilder.setImageUrl(Uri.parse(mSharedImagePath));

                }else if(mSharedImageItem.isTourStop()){
                    // mSharedImageItem is non-null here because share() sets a non-empty local
                    // path only from an image item; only tour stop items with a share URL add an
                    // image, and other local images are left out.
                    if(!TextUtils.isEmpty(mSharedImageItem.mShareUrl)) {
                        // even if sharing tour, for a tour stop we can use the tour stops image
                        linkBuilder.setImageUrl(Uri.parse(mSharedImageItem.mShareUrl));
                    }
                }
            }

            mShareDialog.show(linkBuilder.build());
        }
    }

    /**
     * Uploads the local photo at mSharedImagePath with the current token, then asks the Graph API
     * for the new photo's "source" URL. That URL is stored in mSharedImagePath, and
     * shareWithFacebookSDK is called; its http branch then uses the URL as the image. Both
     * requests run asynchronously.
     */
    private void uploadUserPicture(){
        File photo = new File(mSharedImagePath);
        if(!photo.exists()) {
            if (MYTApplication.isDebugging()) JSALogUtil.e("Photo not found. cannot upload to facebook album");
            return;
        }
        try {
            GraphRequest photoRequest = GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), null, photo, null, null, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // The callback can arrive after the user has left the screen, and then it does
                    // nothing.
                    if(isFinishing()) return;
                    if(response.getError()!=null){
                        if (MYTApplication.isDebugging()) JSALogUtil.e("Error Uploading Photo" + response.getError());
                        Toast.makeText(getApplicationContext(), "Error Uploading Photo", Toast.LENGTH_SHORT).show();
                        MYTRaygunUtil.sendException(response.getError().getException());

                    }else{
                        // Success! so... share the photo!
                        String postId = null;
                        try {
                            // getString throws when "id" is missing; postId then stays null, and
                            // the error branch below runs.
                            postId = response.getJSONObject().getString("id");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(postId!=null&&!TextUtils.isEmpty(postId)) {
                            String url = "https://www.facebook.com/photo.php?fbid=" + postId;
                            if (MYTApplication.isDebugging()) JSALogUtil.i("Image uploaded to facebook: " + url);

                            Bundle imageInfoParams = new Bundle();
                            imageInfoParams.putString("fields", "source");
                            GraphRequest imageInfoRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + postId, imageInfoParams, HttpMethod.GET,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse graphResponse) {
                                    // Any failure reading "source", such as a response without a
                                    // JSON body, is reported, and the dialog is not shown.
                                    try {
                                        String newPic = graphResponse.getJSONObject().getString("source");
                                        if(mSharedImagePath.equals(mSharedImageItem.mFilePath)){
                                        }
                                        mSharedImagePath = newPic;
                                        shareWithFacebookSDK();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (MYTApplication.isDebugging()) JSALogUtil.e("Error requesting info about image uploaded to Facebook");
                                        MYTRaygunUtil.sendException(e);
                                    }
                                }
                            });
                            imageInfoRequest.executeAsync(); // if successful will call shareWithFacebookSDK

                        }else{
                            // Toast error
                            if (MYTApplication.isDebugging()) JSALogUtil.d("failed photo upload/no response (id)");
                            Toast.makeText(getApplicationContext(), "Error Uploading Photo", Toast.LENGTH_SHORT).show();
                            MYTRaygunUtil.sendException(new Exception("Facebook failed photo upload/no response (id)"));
                        }

                    }
                }
            });
            photoRequest.executeAsync();

        }catch (Exception e){
            // Covers exceptions thrown while building or starting the upload; errors returned by
            // the server arrive in the callback instead.
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Same pattern as shareWithTwitterNew: the Google+ app receives the combined text and the
     * image copy, and otherwise the web share page receives the message and the link as separate
     * parameters.
     */
    private void shareWithGoogle() {
        Uri imageUri = getContentUri(mSharedImagePath);
        String msg = mSharedMessage +" "+generateLinkToShare();
        Intent gPlusShareIntent = new Intent(Intent.ACTION_SEND);
        gPlusShareIntent.setType("image/*");
        gPlusShareIntent.putExtra(Intent.EXTRA_TEXT, msg);
        gPlusShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        gPlusShareIntent.setPackage(GOOGLE_PLUS_PACKAGE); // this line requires the app package

        if (JSAIntentUtil.isIntentAvailable(this, gPlusShareIntent)) {
            if (MYTApplication.isDebugging())
                JSALogUtil.currentMethod("Has Google+ app");
            startActivity(gPlusShareIntent);
        }else{
            if (MYTApplication.isDebugging())
                JSALogUtil.currentMethod("No Google+ app detected");
            // assuming then we go via webpage
            String text = String.format("http://plus.google.com/share?text=%s&url=%s",
                    urlEncode(mSharedMessage), urlEncode(generateLinkToShare()));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(text), "text/html");
            startActivity(intent);
        }
    }

    /**
     * Sends a fixed text link to the Google+ app when it is installed and does nothing otherwise.
     */
    private void shareWithGoogleLink() {
        Intent gPlusShareIntent = new Intent(Intent.ACTION_SEND);
        gPlusShareIntent.setType("text/plain");
        gPlusShareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.facebook.com/");
        gPlusShareIntent.setPackage("com.google.android.apps.plus");
        if (JSAIntentUtil.isIntentAvailable(this, gPlusShareIntent)) {
            JSALogUtil.e("Has Google+ app");
            startActivity(gPlusShareIntent);
        }
    }

    /**
     * Encodes as form data in UTF-8, so spaces become "+"; for example "Hi there!" becomes
     * "Hi+there%21". Null comes back only for an unsupported encoding, which Java rules out for
     * UTF-8.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * Target apps receive a media store content URI rather than a file path. The result is null
     * for an empty path, a failed copy or a media store error, and callers then send no image.
     */
    private Uri getContentUri(String filePath){
        // Makes a duplicate of the shared image with a unique name, and adds that to the media store, to be shared OR returns other if already added.
        if(TextUtils.isEmpty(filePath))
            return null;

        File    copySource;
        File    copyDestination;

        // An http path is looked up in the image loader's disc cache, so the copy is made from the
        // downloaded file.
        if (filePath.startsWith("http")){
            // image from cache
            copySource      = MYTApplication.getImageLoader().getDiscCache().get(mSharedImagePath);
        }else{
            // local photo file
            copySource      = new File(filePath);
        }

        String  copyFileName;
        if(copySource.getName().endsWith(MYTShareActivity.PHOTO_FILE_SUFFIX)){
            // Example: "talverix-photo-1400000000000.jpg" becomes
            // "talverix-photo-1400000000000_copy_1400000000123.jpg". The ".jpg" ending is kept
            // after the timestamp. Other names simply get "_copy_" and the time appended.
            copyFileName    = copySource.getName().replace(MYTShareActivity.PHOTO_FILE_SUFFIX, "") + "_copy_"+System.currentTimeMillis()+MYTShareActivity.PHOTO_FILE_SUFFIX;
        }else{
            copyFileName    = copySource.getName() + "_copy_"+System.currentTimeMillis();
        }
        // The copy is placed next to its source, in the same cache or Pictures directory.
        copyDestination = new File(copySource.getParent(), copyFileName);

        if(!copyFile(copySource, copyDestination))
            return null;

        Uri contentUri;
        try {
            contentUri = mMediaStoreURIs.get(copyDestination.getAbsolutePath());

            if(contentUri != null) // we've already created this! i.e. using same item sharing more than once
                return contentUri;

            // The row is created empty first and filled afterwards through its output stream.
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            contentUri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
            // The media store names its own file (newer ones refuse a _data path), so the copy is
            // written into the row through the resolver.
            JSAFileUtil.copyFile(new FileInputStream(copyDestination), getContentResolver().openOutputStream(contentUri));

            if (MYTApplication.isDebugging()) JSALogUtil.i("Image inserted to Media Store : uri : "+contentUri);

            // Recorded so that removeImagesFromMediaStore deletes the row in onDestroy.
            mMediaStoreURIs.put(copyDestination.getAbsolutePath(), contentUri);

        }catch (Exception exception){
            exception.printStackTrace();
            contentUri = null;
            MYTRaygunUtil.sendException(exception);
        }

        return contentUri;

    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file, creating or overwriting the
     * destination; an IOException is reported, and false is returned.
     */
    public boolean copyFile(File source, File destination){
        try {
            InputStream is = new FileInputStream(source);
            OutputStream os = new FileOutputStream(destination);
            byte[] buff = new byte[1024];
            int len;
            while (( len = is.read(buff)) > 0) {
                os.write(buff, 0, len);
            }
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
            return false;
        }
        return true;
    }

    /**
     * Deletes each recorded row through the content resolver, skipping null values and adding up
     * the rows removed; any exception stops the loop and is only printed.
     */
    private void removeImagesFromMediaStore(){
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Deleting images from Media Store");
        int total = 0;
        if(!mMediaStoreURIs.isEmpty()){
            try {
                Uri[] uris = mMediaStoreURIs.values().toArray(new Uri[]{});
                for(Uri uri : uris){
                    if(uri == null)
                        continue;
                    int deleted = getContentResolver().delete(uri, null, null);
                    total += deleted;
                    if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("URI deleted: "+uri);
                }

            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
        if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Total deleted from Media Store: "+total);
    }

    @Override
    public boolean hasFacebookApp() {
        // Always reports false, whatever is installed.
        return false;
    }

    @Override
    public boolean hasTwitterApp() {
        // Uses the same action, type and package as shareWithTwitterNew, so true means that method
        // will use the app rather than the web page.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(PHOTO_IMAGE_MIME_TYPE);
        intent.setPackage(TWITTER_PACKAGE);
        return JSAIntentUtil.isIntentAvailable(this, intent);
    }

    @Override
    public boolean hasGooglePlusApp() {
        // Uses the same action, type and package as shareWithGoogle, so the result predicts which
        // branch that method takes.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(PHOTO_IMAGE_MIME_TYPE);
        intent.setPackage(GOOGLE_PLUS_PACKAGE);
        return JSAIntentUtil.isIntentAvailable(this, intent);
    }

    public String generateLinkToShare() {
        // Chooses by isSharingTour(); the stop link may be an empty string.
        return isSharingTour() ? generateTourLink(mTour, mShareItem) : generateTourStopLink(mTourStop, mShareItem);
    }

    public static String generateTourLink(MYTTour tour, MYTShareSelectionDialogFragment.ShareItem shareItem){
        String baseUrl = String.format("http://viewer.example/viewer/apps/%s/tours/%s", MYTApplication.getApplicationModel().getAppData().mAppId, tour.mVersionGroupID);
        return addLinkSuffix(baseUrl, shareItem.mId, "tour");
    }

    public static String generateTourStopLink(MYTTourStop stop, MYTShareSelectionDialogFragment.ShareItem shareItem){
        // An empty string means no link: shareWithFacebookSDK then sets no URL, and the send
        // intents append an empty link.
        if(!stop.canShareStop())
            return "";

        Integer mAppId = MYTApplication.getApplicationModel().getAppData().mAppId;
        int vgTourId = stop.getTourVersionGroupId();
        int vgStopId = stop.getVersionGroupId();

        String baseUrl = String.format("http://viewer.example/viewer/apps/%s/tours/%s/points/%s", mAppId, vgTourId, vgStopId);
        return addLinkSuffix(baseUrl, shareItem.mId, "stop");
    }

    public static String addLinkSuffix(String baseUrl, String source, String campaign){
        // e.g. utm_source=facebook&utm_medium=share&utm_campaign=stop  (we have: source = facebook, campaign = stop)
        baseUrl += String.format("?utm_source=%s&utm_medium=share&utm_campaign=%s", source, campaign);
        return baseUrl;
    }

}
