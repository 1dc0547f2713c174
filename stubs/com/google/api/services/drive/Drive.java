// Stand-in for Google Drive (the served API client talks to Google through its own HTTP transport and gets its
// token from Google Play services, neither of which reaches the stand-in server): each Google account's Drive is
// kept in memory for the life of the process. Only the calls the app makes: list a space, create, update, download
// and delete a file.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Drive {
    // account name -> file id -> the file and its bytes
    private static final Map<String, Map<String, Object[]>> drives = new ConcurrentHashMap<>();

    private final Map<String, Object[]> files;

    Drive(String accountName) {
        files = drives.computeIfAbsent(accountName, name -> new ConcurrentHashMap<>());
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        private final HttpRequestInitializer initializer;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.initializer = initializer;
        }

        public Builder setApplicationName(String name) {
            return this;
        }

        public Drive build() {
            // Requires a GoogleAccountCredential initializer and keys storage by its account; the
            // real builder accepts any initializer and sends requests over the transport.
            return new Drive(((GoogleAccountCredential) initializer).getSelectedAccountName());
        }
    }

    public final class Files {
        public List list() {
            return new List();
        }

        public Create create(File metadata, AbstractInputStreamContent content) {
            return new Create(metadata, content);
        }

        /**
         * Metadata is dropped and only the content is replaced, whereas Drive also applies
         * metadata changes such as a new name.
         */
        public Update update(String fileId, File metadata, AbstractInputStreamContent content) {
            return new Update(fileId, content);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public final class List {
            private String space = "drive";

            /**
             * Matches one space name exactly; Drive also takes a comma-separated list such as
             * drive,appDataFolder.
             */
            public List setSpaces(String spaces) {
                space = spaces;
                return this;
            }

            /**
             * Fields are ignored: listing always gives the id and name of every match in a single
             * page, with no page token.
             */
            public List setFields(String fields) {
                return this;
            }

            public FileList execute() {
                ArrayList<File> found = new ArrayList<>();
                for (Object[] entry : files.values()) {
                    File file = (File) entry[0];
                    if ((file.getParents() == null ? Collections.singletonList("drive") : file.getParents()).contains(space))
                        found.add(new File().setId(file.getId()).setName(file.getName()));
                }
                return new FileList().setFiles(found);
            }
        }

        public final class Create {
            private final File metadata;
            private final AbstractInputStreamContent content;

            Create(File metadata, AbstractInputStreamContent content) {
                this.metadata = metadata;
                this.content = content;
            }

            public Create setFields(String fields) {
                return this;
            }

            public File execute() throws IOException {
                File file = new File().setId(UUID.randomUUID().toString()).setName(metadata.getName()).setParents(metadata.getParents());
                files.put(file.getId(), new Object[]{file, read(content)});
                return new File().setId(file.getId());
            }
        }

        public final class Update {
            private final String fileId;
            private final AbstractInputStreamContent content;

            Update(String fileId, AbstractInputStreamContent content) {
                this.fileId = fileId;
                this.content = content;
            }

            public File execute() throws IOException {
                Object[] entry = stored(fileId);
                entry[1] = read(content);
                return (File) entry[0];
            }
        }

        public final class Delete {
            private final String fileId;

            Delete(String fileId) {
                this.fileId = fileId;
            }

            public Void execute() throws IOException {
                stored(fileId);
                files.remove(fileId);
                return null;
            }
        }

        public final class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                out.write((byte[]) stored(fileId)[1]);
            }
        }
    }

    private Object[] stored(String fileId) throws IOException {
        Object[] entry = fileId == null ? null : files.get(fileId);
        if (entry == null)
            throw new IOException("404 Not Found: File not found: " + fileId);
        return entry;
    }

    private static byte[] read(AbstractInputStreamContent content) throws IOException {
        try (InputStream in = content.getInputStream()) {
            return in.readAllBytes();
        }
    }
}
