/*
 * Mirrors the objects of one S3 bucket into the app's files directory and records when a full pass
 * has finished. sync() builds a client from credentials in the manifest meta-data and from the
 * bucket and endpoint string resources. It then lists the bucket page by page and emits a local
 * File for each object, downloading the object only when it is missing locally or newer remotely.
 * Listing and each download run on AsyncTask's thread pool, and nothing starts until the returned
 * Observable is subscribed. The sync date is saved only when the whole stream completes, so an
 * error anywhere keeps the previous date.
 */
package com.garbevia.bestring.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.garbevia.bestring.R;
import com.garbevia.bestring.utilities.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Manage the synchronization with the AWS S3 bucket.
 */
public class SyncManager {

    private static final String PREFS_NAME = "sync";
    private static final String KEY_LAST_SYNC_DATE = "lastSync";

    // shared preferences to store the last sync date
    private SharedPreferences mPrefs;

    // keys to access S3
    private AWSCredentials mAWSCreds;

    // bucket used in S3
    private String mS3Bucket;
    /**
     * The endpoint is set on each client in sync(), replacing the client's default endpoint.
     */
    private String mS3Endpoint;
    
    // directory for the file storage
    private File mFileDirectory;

    public SyncManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mAWSCreds = getAwsCredentials(context);
        mFileDirectory = context.getFilesDir();
        mS3Bucket = context.getString(R.string.s3_bucket);
        mS3Endpoint = context.getString(R.string.s3_endpoint);
    }

    /**
     * Get the date of the last sync.
     */
    public Date getLastSyncDate() {
        // Zero is the default when nothing is stored, so any non-positive value is reported as
        // "never synced" by returning null.
        long lastSync = mPrefs.getLong(KEY_LAST_SYNC_DATE, 0);
        if (lastSync > 0) {
            return new Date(lastSync);
        }
        return null;
    }

    /**
     * Stores the current wall-clock time in milliseconds. apply() writes to disk asynchronously.
     */
    private void saveLastSyncDate() {
        mPrefs.edit()
                .putLong(KEY_LAST_SYNC_DATE, new Date().getTime())
                .apply();
    }

    /**
     * Start the synchronization.
     *
     * This will go through all the available files and download any required ones.
     */
    public Observable<File> sync() {
        // A new client is created on every call, and the anonymous classes below capture it.
        AmazonS3 s3 = new AmazonS3Client(mAWSCreds);
        s3.setEndpoint(mS3Endpoint);
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest().withBucketName(mS3Bucket);

        return getListedFiles(s3, listObjectsRequest)
                // download files
                .flatMap(new Func1<S3ObjectSummary, Observable<File>>() {
                    @Override
                    public Observable<File> call(S3ObjectSummary objectSummary) {
                        return fetchFile(s3, objectSummary);
                    }
                })
                // complete
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        saveLastSyncDate();
                    }
                });
    }


    /**
     * Only NameNotFoundException is caught. In that case null is returned and passed to the client
     * in sync().
     */
    private AWSCredentials getAwsCredentials(Context context) {
        AWSCredentials awsCreds = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String awsKey = bundle.getString("com.garbevia.bestring.aws.accesskey");
            String awsSecret = bundle.getString("com.garbevia.bestring.aws.secretkey");
            awsCreds = new BasicAWSCredentials(awsKey, awsSecret);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(e);
        }

        return awsCreds;
    }

    /**
     * Each page's next marker is written back into the request, and listing repeats while the
     * result is truncated. With S3's usual page size of 1000, a bucket of 2500 objects takes three
     * listObjects calls. The request object is changed in place, so subscribing again continues
     * from the last marker.
     */
    private Observable<S3ObjectSummary> getListedFiles(final AmazonS3 s3, final ListObjectsRequest request) {
        return Observable.create(new Observable.OnSubscribe<S3ObjectSummary>() {
            @Override
            public void call(Subscriber<? super S3ObjectSummary> subscriber) {
                ObjectListing objectListing;
                do {
                    objectListing = s3.listObjects(request);
                    for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                        subscriber.onNext(objectSummary);
                    }
                    request.setMarker(objectListing.getNextMarker());
                } while (objectListing.isTruncated());
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    private Observable<File> fetchFile(final AmazonS3 s3, final S3ObjectSummary objectSummary) {
        return Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                // Only the last key segment is kept, so "a/x.json" and "b/x.json" both map to
                // x.json. A folder key such as "menus/" splits to ["menus"] because split drops
                // the trailing empty part.
                String[] nameArray = objectSummary.getKey().split("/");
                String fileName = nameArray[nameArray.length - 1];
                File menuFile = new File(mFileDirectory.getPath(), fileName);

                if (menuFile.exists()) {
                    // The local modification time is the time the file was written, so an object
                    // is fetched again only if it changed after the last local download.
                    if (shouldOverwriteFile(objectSummary, menuFile)) {
                        menuFile.delete();
                        downloadFile(s3, objectSummary, menuFile);
                    }
                    else {
                        Logger.debug("skipping file " + fileName);
                    }
                }
                else {
                    downloadFile(s3, objectSummary, menuFile);
                }

                // report the file
                subscriber.onNext(menuFile);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR));
    }

    private boolean shouldOverwriteFile(S3ObjectSummary objectSummary, File menuFile) {
        Date localFileDate = new Date(menuFile.lastModified());
        return (objectSummary.getLastModified().getTime() > localFileDate.getTime());
    }

    private void downloadFile(AmazonS3 s3, S3ObjectSummary objectSummary, File menuFile) {

        // A key ending in "/" is a folder placeholder and becomes a directory instead of a
        // download.
        if (objectSummary.getKey().endsWith("/")) {
            menuFile.mkdir();
        }

        else {
            try (S3Object object = s3.getObject(new GetObjectRequest(mS3Bucket, objectSummary.getKey()));
                    FileOutputStream fos = new FileOutputStream(menuFile)) {
                InputStream objectData = object.getObjectContent();
                // read fills up to 32 KB per call and returns -1 at end of stream, which ends the
                // loop.
                byte[] streamBuffer = new byte[32768];
                int bytesRead = 0;
                while (bytesRead > -1) {
                    bytesRead = objectData.read(streamBuffer);
                    if (bytesRead > -1) {
                        fos.write(streamBuffer, 0, bytesRead);
                    }
                }

            } catch (IOException error) {
                Logger.error(error);
                // A file not written, or written in part, is dropped and fails the sync, so its date
                // is not saved and the next sync fetches the file again.
                menuFile.delete();
                // The exception is wrapped because OnSubscribe.call cannot throw checked
                // exceptions.
                throw new RuntimeException(error);
            }
        }
    }
}
