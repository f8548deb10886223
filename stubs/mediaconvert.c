/*
 * Stand-in for the app's native converter library, libmediaconvert.so. It implements the natives
 * of com.DaltaNo.libMediaConvert that the app calls, and hands the work to Debian's ffprobe and
 * ffmpeg programs, run as child processes.
 */
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <spawn.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static jmethodID gReportProgress;
static jmethodID gAnalyzeReady;
static atomic_int gConvertPid = 0;
static atomic_int gStopped = 0;

typedef struct {
	double duration;
	char videoType[32], audioType[32];
	int videoBitrate, width, height, audioBitrate, sampleRate, channels;
	float frameRate;
} MediaInfo;

/* Starts argv[0] from the PATH with its standard output on a pipe; returns the read end. */
static FILE *run(char **argv, pid_t *pid) {
	int fds[2];
	posix_spawn_file_actions_t actions;
	if (pipe(fds) != 0)
		return NULL;
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_adddup2(&actions, fds[1], 1);
	posix_spawn_file_actions_addclose(&actions, fds[0]);
	posix_spawn_file_actions_addclose(&actions, fds[1]);
	posix_spawn_file_actions_addopen(&actions, 2, "/dev/null", O_WRONLY, 0);
	int err = posix_spawnp(pid, argv[0], &actions, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&actions);
	close(fds[1]);
	if (err != 0) {
		close(fds[0]);
		return NULL;
	}
	return fdopen(fds[0], "r");
}

/* Reads what ffprobe tells of the file's first video and first audio stream. */
static void probe(const char *path, MediaInfo *info) {
	char *argv[] = {"ffprobe", "-v", "error", "-of", "compact", "-show_entries",
			"format=duration:stream=codec_type,codec_name,bit_rate,r_frame_rate,width,height,sample_rate,channels",
			(char *) path, NULL};
	char line[1024];
	pid_t pid;
	memset(info, 0, sizeof(*info));
	FILE *out = run(argv, &pid);
	if (out == NULL)
		return;
	while (fgets(line, sizeof(line), out)) {
		char type[16] = "", codec[32] = "", *save, *field;
		int bitrate = 0, width = 0, height = 0, sampleRate = 0, channels = 0, num = 0, den = 0;
		line[strcspn(line, "\n")] = 0;
		for (field = strtok_r(line, "|", &save); field; field = strtok_r(NULL, "|", &save)) {
			sscanf(field, "codec_type=%15s", type);
			sscanf(field, "codec_name=%31s", codec);
			sscanf(field, "bit_rate=%d", &bitrate);
			sscanf(field, "width=%d", &width);
			sscanf(field, "height=%d", &height);
			sscanf(field, "sample_rate=%d", &sampleRate);
			sscanf(field, "channels=%d", &channels);
			sscanf(field, "r_frame_rate=%d/%d", &num, &den);
			sscanf(field, "duration=%lf", &info->duration);
		}
		if (strcmp(type, "video") == 0 && info->videoType[0] == 0) {
			strcpy(info->videoType, codec);
			info->videoBitrate = bitrate;
			info->width = width;
			info->height = height;
			info->frameRate = den > 0 ? (float) num / den : 0;
		} else if (strcmp(type, "audio") == 0 && info->audioType[0] == 0) {
			strcpy(info->audioType, codec);
			info->audioBitrate = bitrate;
			info->sampleRate = sampleRate;
			info->channels = channels;
		}
	}
	fclose(out);
	waitpid(pid, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_DaltaNo_libMediaConvert_classInitNative(JNIEnv *env, jclass cls) {
	gReportProgress = (*env)->GetStaticMethodID(env, cls, "reportConvertProgress", "(IJJI)I");
	gAnalyzeReady = (*env)->GetStaticMethodID(env, cls, "onAnalyzeReady",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;IFIILjava/lang/String;III)I");
}

/* Answers libMediaConvert.onAnalyzeReady with what the file holds: empty types and zeros for a
 * file that is no media. */
JNIEXPORT jint JNICALL Java_com_DaltaNo_libMediaConvert_AnalyzeMedia(JNIEnv *env, jclass cls,
		jstring id, jstring path) {
	MediaInfo info;
	const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
	const char *name = strrchr(cpath, '/');
	probe(cpath, &info);
	jstring jname = (*env)->NewStringUTF(env, name ? name + 1 : cpath);
	(*env)->ReleaseStringUTFChars(env, path, cpath);
	return (*env)->CallStaticIntMethod(env, cls, gAnalyzeReady, id, jname, path,
			(jlong) (info.duration * 1000), (*env)->NewStringUTF(env, info.videoType), info.videoBitrate,
			info.frameRate, info.width, info.height, (*env)->NewStringUTF(env, info.audioType),
			info.audioBitrate, info.sampleRate, info.channels);
}

/* Converts in to out (the format from out's extension) and reports the progress in ms of media.
 * Returns 1 when ffmpeg succeeded, 0 when ConvertStop ended it, and minus ffmpeg's exit code
 * otherwise. */
JNIEXPORT jint JNICALL Java_com_DaltaNo_libMediaConvert_DecodeConvert(JNIEnv *env, jobject thiz,
		jstring in, jstring out, jint outputVideo, jint outputAudio, jlong durationStart,
		jlong durationEnd, jint videoBitrate, jint videoWidth, jint videoHeight, jint audioBitrate) {
	char start[32], end[32], vbitrate[16], size[32], abitrate[16], line[256];
	char *argv[32];
	int argc = 0, status = 0;
	long long outTime;
	MediaInfo info;
	pid_t pid;
	const char *cin = (*env)->GetStringUTFChars(env, in, NULL);
	const char *cout = (*env)->GetStringUTFChars(env, out, NULL);
	jclass cls = (*env)->GetObjectClass(env, thiz);

	gStopped = 0;
	probe(cin, &info);
	jlong total = (durationEnd > 0 ? durationEnd : (jlong) (info.duration * 1000)) - durationStart;

	argv[argc++] = "ffmpeg";
	argv[argc++] = "-nostdin";
	argv[argc++] = "-y";
	argv[argc++] = "-i";
	argv[argc++] = (char *) cin;
	if (durationStart > 0) {
		snprintf(start, sizeof(start), "%.3f", durationStart / 1000.0);
		argv[argc++] = "-ss";
		argv[argc++] = start;
	}
	if (durationEnd > 0) {
		snprintf(end, sizeof(end), "%.3f", durationEnd / 1000.0);
		argv[argc++] = "-to";
		argv[argc++] = end;
	}
	if (outputVideo == 0)
		argv[argc++] = "-vn";
	if (outputAudio == 0)
		argv[argc++] = "-an";
	if (videoBitrate > 0) {
		snprintf(vbitrate, sizeof(vbitrate), "%d", videoBitrate);
		argv[argc++] = "-b:v";
		argv[argc++] = vbitrate;
	}
	if (videoWidth > 0 && videoHeight > 0) {
		snprintf(size, sizeof(size), "%dx%d", videoWidth, videoHeight);
		argv[argc++] = "-s";
		argv[argc++] = size;
	}
	if (audioBitrate > 0) {
		snprintf(abitrate, sizeof(abitrate), "%d", audioBitrate);
		argv[argc++] = "-b:a";
		argv[argc++] = abitrate;
	}
	argv[argc++] = "-progress";
	argv[argc++] = "pipe:1";
	argv[argc++] = "-nostats";
	argv[argc++] = (char *) cout;
	argv[argc] = NULL;

	(*env)->CallStaticIntMethod(env, cls, gReportProgress, 0, total, (jlong) 0, 0);
	FILE *progress = run(argv, &pid);
	if (progress != NULL) {
		gConvertPid = pid;
		if (gStopped)
			kill(pid, SIGKILL);
		while (fgets(line, sizeof(line), progress)) {
			if (sscanf(line, "out_time_us=%lld", &outTime) == 1 && outTime >= 0)
				(*env)->CallStaticIntMethod(env, cls, gReportProgress, 1, total, (jlong) (outTime / 1000), 0);
		}
		fclose(progress);
		waitpid(pid, &status, 0);
		gConvertPid = 0;
	}
	(*env)->ReleaseStringUTFChars(env, in, cin);
	(*env)->ReleaseStringUTFChars(env, out, cout);
	if (progress == NULL)
		return -127;
	if (gStopped)
		return 0;
	if (WIFEXITED(status) && WEXITSTATUS(status) == 0)
		return 1;
	return WIFEXITED(status) ? -WEXITSTATUS(status) : -128 - WTERMSIG(status);
}

/* Ends the running conversion: its ffmpeg, or the ffmpeg that it is about to start. */
JNIEXPORT void JNICALL Java_com_DaltaNo_libMediaConvert_ConvertStop(JNIEnv *env, jclass cls) {
	gStopped = 1;
	pid_t pid = gConvertPid;
	if (pid > 0)
		kill(pid, SIGKILL);
}
