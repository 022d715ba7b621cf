/*
 * Cuts input files into splits for JspLogRecordReader so that each boundary falls just after a
 * newline that does not end ">\n" or ": \n". Under this rule, lines ending that way stay in the
 * same split as the line after them. A compressed file, or an uncompressed one no larger than the
 * split size, becomes a single whole-file split. A larger file is cut by seeking close to each
 * split-size mark and scanning forward with read2Match for the next accepted newline. getSplits
 * and read2Match share the scan positions _mulai, _posisi and _seekPos and the field splitSize, so
 * results depend on earlier calls on the same instance.
 */
package com.meltebex.mapred;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.Reporter;

public class JspLogInputFormat extends FileInputFormat<LongWritable, Text> {
    long _mulai, _posisi, _seekPos;
    long splitSize = -1;
    int panjangDelim = 1;
    StringBuilder sb = new StringBuilder();
    String recordDelimiter = "\n";
    String notDelimiter = ">\n";
    String notDelimiter2 = ": \n";

    /**
     * Any file whose name matches a compression codec is treated as unsplittable and gets one
     * split covering the whole file.
     */
    protected boolean isSplitable(FileSystem fs, Path filename) {
        CompressionCodecFactory compressionCodecs = new CompressionCodecFactory(fs.getConf());
        final CompressionCodec codec = compressionCodecs.getCodec(filename);
        return (codec == null);
    }

    @Override
    public RecordReader<LongWritable, Text> getRecordReader(InputSplit is, JobConf job, Reporter r) throws IOException {
        try {
            return new JspLogRecordReader((FileSplit) is, job);
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public InputSplit[] getSplits(JobConf job, int chunks) throws IOException {
        // The delimiter is a single newline here, so panjangDelim ends up 1.
        recordDelimiter = recordDelimiter.replace("\\s", " ");
        byte[] endRecordTag = recordDelimiter.getBytes("UTF-8");
        byte[] notEndTag = notDelimiter.getBytes("UTF-8");
        byte[] notEndTag2 = notDelimiter2.getBytes("UTF-8");
        panjangDelim = endRecordTag.length;

        // A value that does not parse as a long is ignored, leaving splitSize as it was; the
        // initial -1 means the file's block size is used.
        String v_split_size = job.get("solusi247.split.size", null);
        if (v_split_size != null) {
            try {
                splitSize = Long.parseLong(v_split_size);
            } catch (Exception e) {
            }
        }

        FileStatus[] fstats = listStatus(job);
        FileSystem hdfs;

        ArrayList<InputSplit> myList = new ArrayList<InputSplit>();

        for (FileStatus fs : fstats) {
            hdfs = fs.getPath().getFileSystem(job);
            long fileSize = fs.getLen();
            // splitSize is replaced only while it is not positive, so the first file's block size
            // stays in use for later files and later getSplits calls on this instance.
            if (splitSize <= 0) {
                splitSize = fs.getBlockSize();
            }


            FSDataInputStream fileIn = hdfs.open(fs.getPath());

            if (isSplitable(hdfs, fs.getPath())) {

                // Files up to the split size need no scanning and get one split covering the whole
                // file.
                if (fileSize <= splitSize) {
                    BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, 0, fileSize);
                    String[] arrHost = Helper.getHosts(blkLoc);
                    FileSplit fileSplit = new FileSplit(fs.getPath(), 0, fileSize, arrHost);
                    myList.add(fileSplit);
                } else {

                    boolean keepLooping = true;
                    _mulai = 0;
                    _posisi = 0;
                    // Starting panjangDelim bytes before the split-size mark lets a newline at
                    // offset splitSize - 1 end the first split, so that split holds splitSize
                    // bytes.
                    _seekPos = splitSize - panjangDelim;
                    // A split size smaller than the delimiter leaves no offset to scan from, and
                    // the file gets no split.
                    if (_seekPos < 0) {
                        continue;
                    }
                    while (keepLooping) {
                        // When what remains fits in one split it becomes the last split, provided
                        // it holds at least panjangDelim bytes.
                        if (fileSize - _mulai <= splitSize) {
                            if (fileSize - _mulai >= panjangDelim) {
                                BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, _mulai, fileSize);
                                String[] arrHost = Helper.getHosts(blkLoc);
                                FileSplit fileSplit = new FileSplit(fs.getPath(), _mulai, (fileSize - _mulai), arrHost);
                                myList.add(fileSplit);
                            }
                            break;
                        }
                        // On success _posisi is the offset of the accepted newline, which ends the
                        // split; e.g. a newline at 120 gives the split 0..120 of length 121, and
                        // the next one starts at 121.
                        keepLooping = read2Match(endRecordTag, notEndTag, notEndTag2, fileIn);
                        if (keepLooping) {
                            BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, _mulai, (_posisi));
                            String[] arrHost = Helper.getHosts(blkLoc);
                            FileSplit fileSplit = new FileSplit(fs.getPath(), _mulai, (_posisi - _mulai + 1), arrHost);
                            myList.add(fileSplit);
                            if (_posisi >= fileSize) {
                                keepLooping = false;
                                break;
                            }
                            _mulai = _posisi + 1;
                            // The next scan begins splitSize bytes past the newline, backed up by
                            // the delimiter length; with the newline at 120 and splitSize 100 it
                            // seeks to 219.
                            _seekPos = _posisi + splitSize;

                            if (_seekPos < fileSize) {
                                _seekPos = _seekPos - panjangDelim;
                            } else {
                                _seekPos = fileSize - panjangDelim;
                            }

                        } else {
                            // Without a further accepted newline, a final split from _mulai is
                            // built from the position where the scan stopped.
                            BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, _mulai, (_posisi));
                            String[] arrHost = Helper.getHosts(blkLoc);
                            FileSplit fileSplit = new FileSplit(fs.getPath(), _mulai, (_posisi - _mulai), arrHost);
                            myList.add(fileSplit);
                        }
                    }
                }
            } else {
                BlockLocation[] blkLocations2 = hdfs.getFileBlockLocations(fs, 0, fileSize);
                String[] arrHost = Helper.getHosts(blkLocations2);
                FileSplit fileSplit = new FileSplit(fs.getPath(), 0, fileSize, arrHost);
                myList.add(fileSplit);
            }
            fileIn.close();
        }

        InputSplit[] myIS = new InputSplit[myList.size()];
        for (int i = 0; i < myList.size(); i++) {
            myIS[i] = myList.get(i);
        }
        return myIS;
    }

    /**
     * Seeks to _seekPos and reads until match is seen, leaving _posisi one past the byte just
     * read. Any mismatch restarts matching at 0, each matched byte is also appended to sb, and end
     * of stream or any exception gives false.
     */
    private boolean read2Match(byte[] match, FSDataInputStream fsin) {
        int i = 0;
        _posisi = _seekPos;
        try {
            fsin.seek(_seekPos);
            while (true) {
                int b = fsin.read();
                _posisi++;
                if (b == -1) {
                    return false;
                }
                if (b == match[i]) {
                    i++;

                    sb.append((char) b);
                    if (i >= match.length) {
                        return true;
                    }
                } else {
                    i = 0;
                }



            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same scan as the two-argument version, but a match whose last byte also completes unmatch is
     * skipped. On success _posisi is moved back to the offset of the last matched byte.
     */
    private boolean read2Match(byte[] match, byte[] unmatch, FSDataInputStream fsin) {
        int i = 0;
        int j = 0;
        boolean endsUnmatch = false;
        _posisi = _seekPos;
        try {
            fsin.seek(_seekPos);
            while (true) {
                int b = fsin.read();
                _posisi++;
                if (b == -1) {
                    return false;
                }

                if (b == unmatch[j]) {
                    j++;
                    if (j >= unmatch.length) {
                        endsUnmatch = true;
                        j = 0;
                    } else {
                        endsUnmatch = false;
                    }
                } else {
                    endsUnmatch = false;
                    // A byte that breaks a partial unmatch but equals unmatch's first byte
                    // restarts at 1, so ">>\n" still ends with ">\n".
                    j = (b == unmatch[0]) ? 1 : 0;
                }

                if (b == match[i]) {
                    i++;
                    sb.append((char) b);
                    if (i >= match.length) {
                        if (!endsUnmatch) {
                            _posisi = _posisi - 1;
                            return true;
                        } else {
                            i = 0;
                        }
                    }
                } else {
                    i = 0;
                }



            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Finds the first occurrence of match at or after _seekPos whose last byte does not also
     * complete unmatch or unmatch2, and leaves that byte's offset in _posisi. End of stream gives
     * false, and an I/O error is printed and rethrown. Every byte of match is also appended to sb.
     */
    private boolean read2Match(byte[] match, byte[] unmatch, byte[] unmatch2, FSDataInputStream fsin) throws IOException {
        int i = 0;
        int j = 0;
        int k = 0;
        boolean endsUnmatch = false;
        boolean endsUnmatch2 = false;
        // The scan starts unmatch2.length - 1 bytes early, so the bytes before a newline at
        // _seekPos are seen too; a newline before _seekPos is not taken as a boundary.
        _posisi = Math.max(_seekPos - (unmatch2.length - 1), 0);
        try {
            fsin.seek(_posisi);
            while (true) {
                int b = fsin.read();
                _posisi++;
                if (b == -1) {
                    return false;
                }

                if (b == unmatch[j]) {
                    j++;
                    if (j >= unmatch.length) {
                        endsUnmatch = true;
                        j = 0;
                    } else {
                        endsUnmatch = false;
                    }
                } else {
                    endsUnmatch = false;
                    j = (b == unmatch[0]) ? 1 : 0;
                }

                if (b == unmatch2[k]) {
                    k++;
                    if (k >= unmatch2.length) {
                        endsUnmatch2 = true;
                        k = 0;
                    } else {
                        endsUnmatch2 = false;
                    }
                } else {
                    endsUnmatch2 = false;
                    k = (b == unmatch2[0]) ? 1 : 0;
                }

                if (b == match[i]) {
                    i++;
                    sb.append((char) b);
                    if (i >= match.length) {
                        // All three delimiters end in a newline, so the flags show whether this
                        // newline ends ">\n" or ": \n". The condition _posisi > _seekPos means the
                        // newline sits at or after _seekPos: with _seekPos 99, a newline at 98 is
                        // passed over and one at 99 is taken.
                        if (!endsUnmatch && !endsUnmatch2 && _posisi > _seekPos) {
                            _posisi = _posisi - 1;
                            return true;
                        } else {
                            i = 0;
                        }
                    }
                } else {
                    i = 0;
                }



            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
