/*
 * Splits input files so that each split ends just after a record delimiter, letting one reader
 * read every record whole. getSplits parses the delimiter, then, for each large uncompressed file,
 * seeks near each block-size boundary, scans forward with read2Match to the end of the next
 * delimiter and cuts the split there. The search position and split bounds live in instance fields
 * shared by getSplits and read2Match, so read2Match depends on getSplits having set _seekPos.
 * Compressed files and files no larger than one block get one whole-file split.
 */
package com.meltebex.mapreduce;

import com.meltebex.mapred.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class CustomDelimiterRecordInputFormat extends FileInputFormat<LongWritable, Text> {

	/**
	 * _mulai is the start of the split being built, _seekPos is where the next delimiter search
	 * begins, and _posisi is one past the last byte read2Match consumed.
	 */
	long _mulai;
	long _posisi;
	long _seekPos;
	long splitSize = 300;
	/**
	 * Delimiter length in bytes. It is subtracted from each seek so that a delimiter ending
	 * exactly on a block boundary is still found.
	 */
	int panjangDelim = 1;
	StringBuilder sb = new StringBuilder();
	String recordDelimiter = "\n";

	/**
	 * A compressed file is one split, since the reader decompresses it from its first byte.
	 */
	@Override
	protected boolean isSplitable(JobContext context, Path file) {
		return new CompressionCodecFactory(context.getConfiguration()).getCodec(file) == null;
	}

	@Override
	public RecordReader<LongWritable, Text> createRecordReader(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
		context.setStatus(genericSplit.toString());
		return new CustomDelimiterTextRecordReader();
	}

	
	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {
		
		// The reader parses this key the same way, so both agree on where records end.
		recordDelimiter = job.getConfiguration().get("solusi247.record.delimiter");
		if(recordDelimiter==null) recordDelimiter = "\n";
		// A literal backslash followed by s in the setting stands for a space.
		recordDelimiter = recordDelimiter.replace("\\s", " ");
		
			 // char(N) names the delimiter by character code, so char(9) gives a tab. A
			 // non-numeric N throws NumberFormatException.
			 if (recordDelimiter.startsWith("char(") && recordDelimiter.endsWith(")")){
			String v_asci = recordDelimiter.substring(5,recordDelimiter.length()-1);
			int ascii = Integer.parseInt(v_asci);
			recordDelimiter = ""+(char) ascii;
		 }
		byte[] endRecordTag = recordDelimiter.getBytes("UTF-8");
		 panjangDelim = endRecordTag.length ;
		 // A CRLF delimiter counts as one byte, so its search starts one byte before the boundary
		 // rather than two.
		 if(recordDelimiter.equals("\r\n")) panjangDelim = 1;
		List<FileStatus> fstats = listStatus(job);
		FileSystem hdfs;
		
		ArrayList<InputSplit> myList = new ArrayList<InputSplit>();
		for (FileStatus fs : fstats) {
			hdfs = fs.getPath().getFileSystem(job.getConfiguration());
			long fileSize = fs.getLen();
			splitSize = fs.getBlockSize();
			FSDataInputStream fileIn = hdfs.open(fs.getPath());
			if (isSplitable(job, fs.getPath())) {
				if (fileSize <= splitSize) {
					BlockLocation[] blkLoc =hdfs.getFileBlockLocations(fs, 0, fileSize);
					String[] arrHost = Helper.getHosts(blkLoc);
					org.apache.hadoop.mapreduce.lib.input.FileSplit filesplit = new org.apache.hadoop.mapreduce.lib.input.FileSplit(
					fs.getPath(), 0, fileSize , arrHost);
					myList.add(filesplit);
					continue;
				} else {
					boolean keepLooping = true;
					_mulai = 0;
					_posisi = 0;
					// Worked case with block size 100 and a one-byte delimiter: the first search
					// starts at 99. If the delimiter sits at byte 105, read2Match leaves _posisi
					// at 106 and the first split is [0, 106).
					_seekPos = splitSize - panjangDelim;
					// A block size smaller than the delimiter leaves the file with no split.
					if (_seekPos < 0)
						continue;
					while (keepLooping) {
						// Once at most one block remains, the rest becomes the last split. It is
						// skipped if fewer bytes than the delimiter length remain, as when the
						// previous delimiter ended the file.
						if (fileSize - _mulai <= splitSize) {
							if (fileSize - _mulai >= panjangDelim) {
								BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, _mulai, fileSize);
								String[] arrHost = Helper.getHosts(blkLoc);
								org.apache.hadoop.mapreduce.lib.input.FileSplit filesplit = new org.apache.hadoop.mapreduce.lib.input.FileSplit(
										fs.getPath(), _mulai, fileSize - _mulai, arrHost);
								myList.add(filesplit);
							}
							break;
						}else {
							keepLooping = read2Match(endRecordTag, fileIn);
							if (keepLooping ) {
								// Menemukan Pemisah
								BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, _mulai, _posisi);
								String[] arrHost = Helper.getHosts(blkLoc);
								org.apache.hadoop.mapreduce.lib.input.FileSplit filesplit = new org.apache.hadoop.mapreduce.lib.input.FileSplit(
										fs.getPath(), _mulai, _posisi - _mulai, arrHost);
								myList.add(filesplit);
								// A _posisi at or past fileSize means the delimiter ended the
								// file, so no tail split follows.
								if (_posisi >= fileSize) {
									keepLooping = false;
									break;
								} else {
									// The next split starts at _posisi, just after the delimiter.
									_mulai = _posisi;
									// Continuing the worked case, the next split starts at 106 and
									// its search at 106 + 100 - 1 = 205, or at fileSize minus the
									// delimiter length if that comes first.
									_seekPos = _posisi + splitSize;
									if (_seekPos < fileSize) {
										_seekPos = _seekPos - panjangDelim;
									} else
										_seekPos = fileSize - panjangDelim;
								}
							} else {
								// When no delimiter appears before end of file, the bytes from
								// _mulai to where reading stopped form the final split.
								// keepLooping, now false, ends the loop.
								BlockLocation[] blkLoc = hdfs.getFileBlockLocations(fs, _mulai, _posisi);
								String[] arrHost = getHosts(blkLoc);
								org.apache.hadoop.mapreduce.lib.input.FileSplit filesplit = new org.apache.hadoop.mapreduce.lib.input.FileSplit(
										fs.getPath(), _mulai, _posisi - _mulai, arrHost);
								myList.add(filesplit);
							}
                    }
                }
                }           
            } else {
				BlockLocation[] blkLoc =hdfs.getFileBlockLocations(fs, 0, fileSize);
				String[] arrHost = getHosts(blkLoc);
				org.apache.hadoop.mapreduce.lib.input.FileSplit filesplit = new org.apache.hadoop.mapreduce.lib.input.FileSplit(
						fs.getPath(), 0, fileSize , arrHost);
				myList.add(filesplit);
            }
            fileIn.close();
        }

        return myList;
    }

	/**
	 * Reads from _seekPos until the whole match is seen, advancing _posisi per byte; on a mismatch
	 * the match goes on from the longest start of it that the bytes read end with.
	 */
	private boolean read2Match(byte[] match, FSDataInputStream fsin) throws IOException {
        int b;
        int i = 0;
        // _posisi ends one past the last byte read, which on success is just after the delimiter.
        _posisi = _seekPos;
        try {
            fsin.seek(_seekPos);
            while (true) {
                b = fsin.read();
                _posisi++;
                if (b == -1) {
                    return false;
                } else if ((byte) b == match[i]) {
                    i++;
                    sb.append((char) b);
                    if (i >= match.length) {
                        return true;
                    }
                } else {
                    i = Helper.matchedAfter(match, i, b);
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }
	
	/**
	 * Collects the distinct host names of all block locations in first-seen order; inList does the
	 * duplicate check by linear search.
	 */
	public String[] getHosts(BlockLocation[] blockLocations) throws IOException {
		ArrayList<String> hostList = new ArrayList<String>();
		for (int i = 0; i < blockLocations.length; i++) {
            String[] hosts = blockLocations[i].getHosts();
            for (int j = 0; j < hosts.length; j++) {
                if (!inList(hosts[j], hostList)) {
                    hostList.add(hosts[j]);
                }
            }
		}

		String[] arrHost = new String[hostList.size()];
		for (int i = 0; i < hostList.size(); i++) {
			arrHost[i] = hostList.get(i);
		}
		return arrHost;
	}
	
	public boolean inList(String host, ArrayList<String> list) {
		boolean hasil = false;
		for (int i = 0; i < list.size(); i++) {
			if (host.equals(list.get(i))) {
				hasil = true;
				break;
			}
		}
		return hasil;
	}

} // end of CustomDelimiterRecordInputFormat
