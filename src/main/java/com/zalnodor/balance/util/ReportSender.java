/*
 * Builds problem reports and hands them to other apps. sendReport() and viewReport() both use
 * writeReport() to write the supplied text to a file in the app storage directory, and turn that
 * file into a shareable Uri with toUri(). sendReport() also attaches provider files and composes a
 * body of provider, push-token and account details before opening an email chooser. viewReport()
 * opens the file in a text viewer. Both catch every exception and only print it, so a failure
 * shows the user nothing.
 */
package com.zalnodor.balance.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalnodor.balance.VersionUtils;
import com.zalnodor.balance.core.model.Account;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.repository.FileRepository;
import com.zalnodor.balance.core.repository.IconLoader;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.service.PushTokenProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ReportSender {

    public static void sendReport(Context context, RepositoryEntry provider, Account account, String subject, String
            additionalInfo) {
        try {
            final File dir = new File(AppUtils.getAppStoragePath());
            // The storage directory is created on demand. If mkdirs() fails, writeReport() later
            // throws an IOException, which lands in the catch below.
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            File file = writeReport(dir, provider, additionalInfo);

            final ArrayList<Uri> uris = new ArrayList<>();
            uris.add(toUri(context, file));

            // Only providers stored on the device (location sd) get their XML file attached, plus
            // the icon file when one is named. The XML file is looked up in the providers
            // directory as its xml name plus '.xml'.
            if (provider != null && provider.getType() == RepositoryEntry.Location.sd) {
                final File dirProvider = FileRepository.getProvidersDir();

                // Provider file
                uris.add(toUri(context, new File(dirProvider, provider.getXml() + ".xml")));

                // Icon
                if (!TextUtils.isEmpty(provider.getIcon())) {
                    uris.add(toUri(context, IconLoader.iconFile(provider.getIcon())));
                }
            }

            // Build email body
            final StringBuilder sb = new StringBuilder();
            sb.append("Provider info:");
            // With no provider, the section reads 'Provider info: N\A', and the push id line still
            // follows under that heading.
            if (provider == null) {
                sb.append(" N\\A\n");
            } else {
                sb.append("\n");
                sb.append("\ttype:  ").append(provider.getType()).append("\n");
                sb.append("\tid:  ").append(provider.getId()).append("\n");
                sb.append("\trepo_id:  ").append(provider.getRepoId()).append("\n");
                sb.append("\txml:  ").append(provider.getXml()).append("\n");
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                // The timestamp is shown as day-month-year hours:minutes in the device's default
                // time zone.
                sb.append("\tupdated:  ").append(dateFormat.format(provider.getTimestamp())).append("\n");
            }
            final PushTokenProvider pushTokenProvider = new PushTokenProvider();
            final String pushToken = PushTokenProvider.getPushToken(context);
            if (!TextUtils.isEmpty(pushToken)) {
                sb.append("\tpushId:  ").append(pushToken).append("\n");
            }

            // Account details appear only when an account is given, and the icon line only when
            // its id is non-empty.
            if (account != null) {
                sb.append("\nAc\u0441ount info:\n");
                sb.append("\tid:  ").append(account.getId()).append("\n");
                sb.append("\tgroup_id:  ").append(account.getGroupId()).append("\n");
                if (!TextUtils.isEmpty(account.getIconId())) {
                    sb.append("\ticonURL:  ").append(account.getIconId()).append("\n");
                }
            }
            sb.append("\nReport attached.\n");
            launchEmailChooser(context, subject, sb.toString(), uris);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Uri toUri(Context context, final File file) {
        if (VersionUtils.isFileProviderRequired()) {
            // When VersionUtils requires it, the file is exposed as a content Uri through
            // FileProvider under a fixed authority, which must match a provider declared for the
            // app. Otherwise a plain file Uri is used.
            return FileProvider.getUriForFile(context, "com.example.balance.provider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static void viewReport(Context context, RepositoryEntry provider, String additionalInfo) {
        try {
            final File dir = new File(AppUtils.getAppStoragePath());
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            File file = writeReport(dir, provider, additionalInfo);
            Uri uri = toUri(context, file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "text/plain");
            // The read grant lets the receiving viewer open a content Uri from FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File writeReport(File dir, RepositoryEntry provider, CharSequence text) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The name is REPORT_<provider xml>_<today as yyyy-MM-dd>.txt, with 'null' in place of the
        // xml name when provider is null. A second report for the same provider on the same day
        // overwrites the first, because the stream truncates an existing file.
        File file = new File(dir.getAbsolutePath(),
                String.format("REPORT_%s_%s.txt", provider != null ? provider.getXml() : null, dateFormat.format(new Date())));
        file.createNewFile();
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
        try {
            outputStreamWriter.append(text);
        } finally {
            // Closing the writer flushes any buffered text before the stream is closed.
            outputStreamWriter.close();
            fileOutputStream.close();
        }
        return file;
    }

    public static void sendEmail(Context context, String subject, String body) {
        launchEmailChooser(context, subject, body, null);
    }

    private static void launchEmailChooser(Context context, String subject, String body, ArrayList<Uri> uris) {
        Intent intent = buildEmailIntent(subject, body, uris);
        try {
            // Shows a chooser titled 'email…'. If no app can handle the intent, a short toast is
            // shown instead.
            context.startActivity(Intent.createChooser(intent, "email\u2026"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    private static Intent buildEmailIntent(String subject, String body, ArrayList<Uri> uris) {
        // ACTION_SEND_MULTIPLE is used even without attachments. EXTRA_STREAM is added only when
        // at least one Uri is present, so sendEmail() sends the body text alone.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (uris != null && !uris.isEmpty()) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        return intent;
    }
}
