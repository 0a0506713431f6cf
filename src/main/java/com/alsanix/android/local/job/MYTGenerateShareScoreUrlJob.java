/*
 * Builds a shareable link for a quiz result. The user name, correct answer count and question
 * count are put into a JSON object, encrypted with JNCryptor's AES-256 scheme using the app token
 * as the password, hex encoded, and appended as the results query parameter to a path built from
 * the app id and the tour and point version group ids. Params carries these values as a
 * Parcelable: buildBundle stores it under one key and execute reads it back. Encryption failures
 * are reported to Raygun and thrown again to the caller.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAHashUtil;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONObject;

/**
 * Job for generating a share score url for a quiz tour point
 */
public class MYTGenerateShareScoreUrlJob extends JSABackgroundJob.SimpleBackgroundJob<String>
{
    private static final String EXTRA_PARAMS = "extra_params";

    public static Bundle buildBundle( @NonNull Params params )
    {
        // The capacity of 1 fits the single Params entry.
        final Bundle bundle = new Bundle( 1 );
        bundle.putParcelable( EXTRA_PARAMS, params );
        return bundle;
    }

    @Override
    public String execute( Context context, Bundle parameters, Handler handler, JSAStoppableProcess process ) throws Exception
    {
        final Params params = parameters.getParcelable( EXTRA_PARAMS );

        final String userName = params.getUserName();
        final long correctAnswers = params.getCorrectAnswerCount();
        final long questionCount = params.getTotalQuestionCount();
        final int appId = params.getAppId();
        final int pointVgid = params.getPointVersionGroupId();
        final int tourVgid = params.getTourVersionGroupId();

        final JSONObject jsonObject = new JSONObject();
        // Only these three values go into the encrypted payload; the app, tour and point ids go
        // into the link path unencrypted.
        jsonObject.put( "user_name", userName );
        jsonObject.put( "correct_answer_count", correctAnswers );
        jsonObject.put( "question_count", questionCount );

        final String jsonString = jsonObject.toString();

        // The results are encrypted with the app's token
        final JNCryptor cryptor = new AES256JNCryptor();
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        final byte[] jsonBytes = jsonString.getBytes();
        final String token = MYTApplication.getApplicationModel().getAppData().mToken;

        String result;
        try
        {
            // The token is passed as a password, and JNCryptor derives the encryption key from it.
            // The hex text is twice the length of the encrypted bytes, for example 100 bytes
            // become 200 characters.
            result = JSAHashUtil.toHex( cryptor.encryptData( jsonBytes, token.toCharArray() ) );
        }
        catch( Exception exception )
        {
            MYTRaygunUtil.sendException( exception );
            exception.printStackTrace();
            // Rethrown after reporting, so no link is returned when encryption fails.
            throw exception;
        }

        // The path order is app id, tour version group id, then point version group id.
        return "https://app.tourguide.example/viewer/apps/" + appId + "/tours/" + tourVgid + "/points/" + pointVgid
                + "/quiz_result?results=" + result;
    }

    /**
     * Fields are final, so a Params cannot change after it is built or read from a Parcel.
     */
    public static class Params implements Parcelable
    {
        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>()
        {
            @Override
            public Params createFromParcel( Parcel source )
            {
                return new Params( source );
            }

            @Override
            public Params[] newArray( int size )
            {
                return new Params[size];
            }
        };

        final String mUserName;
        final long mCorrectAnswerCount;
        final long mTotalQuestionCount;
        final int mAppId;
        final int mTourVersionGroupId;
        final int mPointVersionGroupId;

        /**
         * Tour version group id comes before point version group id here. Both are ints, so
         * passing them in swapped order still compiles but produces a wrong link.
         */
        public Params( String userName, long correctAnswers, long questionCount, int appId, int tourVersionGroupId, int pointVersionGroupId )
        {
            mUserName = userName;
            mCorrectAnswerCount = correctAnswers;
            mTotalQuestionCount = questionCount;
            mAppId = appId;
            mTourVersionGroupId = tourVersionGroupId;
            mPointVersionGroupId = pointVersionGroupId;
        }

        public String getUserName()
        {
            return mUserName;
        }

        public long getCorrectAnswerCount()
        {
            return mCorrectAnswerCount;
        }

        public long getTotalQuestionCount()
        {
            return mTotalQuestionCount;
        }

        public int getAppId()
        {
            return mAppId;
        }

        public int getTourVersionGroupId()
        {
            return mTourVersionGroupId;
        }

        public int getPointVersionGroupId()
        {
            return mPointVersionGroupId;
        }

        @Override
        public int describeContents()
        {
            // Returns 0 because no file descriptors are written to the parcel.
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            // The write order must match the read order in the Parcel constructor field for field,
            // or the values are read back into the wrong fields.
            dest.writeString( this.mUserName );
            dest.writeLong( this.mCorrectAnswerCount );
            dest.writeLong( this.mTotalQuestionCount );
            dest.writeInt( this.mAppId );
            dest.writeInt( this.mTourVersionGroupId );
            dest.writeInt( this.mPointVersionGroupId );
        }

        protected Params( Parcel in )
        {
            this.mUserName = in.readString();
            this.mCorrectAnswerCount = in.readLong();
            this.mTotalQuestionCount = in.readLong();
            this.mAppId = in.readInt();
            this.mTourVersionGroupId = in.readInt();
            this.mPointVersionGroupId = in.readInt();
        }
    }
}
