/*
 * Native part of tuba.tools.shell.Exec: starts a shell as a session leader on the slave of a new
 * pseudo-terminal and hands the master back to Java, waits for the shell, closes the master and
 * hangs up the shell's process group.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/wait.h>
#include <unistd.h>

static void throw_io(JNIEnv *env, const char *message)
{
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* Copies a String[] (null counts as empty) into a NULL-terminated array of C strings. */
static char **to_strings(JNIEnv *env, jobjectArray array)
{
    jsize n = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
    char **out = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, array, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_strings(char **strings)
{
    for (char **p = strings; *p != NULL; p++) {
        free(*p);
    }
    free(strings);
}

JNIEXPORT jobject JNICALL Java_tuba_tools_shell_Exec_createSubprocess(JNIEnv *env, jclass clazz,
        jstring shell, jobjectArray args, jobjectArray vars, jintArray processId)
{
    int ptm = open("/dev/ptmx", O_RDWR | O_NOCTTY | O_CLOEXEC);
    if (ptm < 0) {
        throw_io(env, "Cannot open /dev/ptmx");
        return NULL;
    }
    char *slave_name;
    int pts = -1;
    if (grantpt(ptm) != 0 || unlockpt(ptm) != 0 || (slave_name = ptsname(ptm)) == NULL
            || (pts = open(slave_name, O_RDWR | O_NOCTTY | O_CLOEXEC)) < 0) {
        close(ptm);
        throw_io(env, "Cannot open the pseudo-terminal slave");
        return NULL;
    }

    /* Everything the child needs is copied before fork: it may only make plain system calls. */
    const char *chars = (*env)->GetStringUTFChars(env, shell, NULL);
    char *path = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, shell, chars);
    char **argv = to_strings(env, args);
    char **envp = to_strings(env, vars);

    pid_t pid = fork();
    if (pid == 0) {
        sigset_t none;
        sigemptyset(&none);
        sigprocmask(SIG_SETMASK, &none, NULL);
        for (int sig = 1; sig < NSIG; sig++) {
            signal(sig, SIG_DFL);
        }
        setsid();
        ioctl(pts, TIOCSCTTY, 0);
        dup2(pts, 0);
        dup2(pts, 1);
        dup2(pts, 2);
        if (close_range(3, ~0U, 0) != 0) {
            for (int fd = 3; fd < 1024; fd++) {
                close(fd);
            }
        }
        execve(path, argv, envp);
        _exit(127);
    }

    close(pts);
    free(path);
    free_strings(argv);
    free_strings(envp);
    if (pid < 0) {
        close(ptm);
        throw_io(env, "Cannot fork the shell");
        return NULL;
    }

    jint id = pid;
    (*env)->SetIntArrayRegion(env, processId, 0, 1, &id);
    jclass cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject result = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, cls, "fd", "I"), ptm);
    return result;
}

JNIEXPORT jint JNICALL Java_tuba_tools_shell_Exec_waitFor(JNIEnv *env, jclass clazz, jint pid)
{
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    return WIFSIGNALED(status) ? 128 + WTERMSIG(status) : status;
}

/* Closes the descriptor and marks it closed (-1), so its streams neither reuse nor close it again. */
JNIEXPORT void JNICALL Java_tuba_tools_shell_Exec_close(JNIEnv *env, jclass clazz, jobject fileDescriptor)
{
    jclass cls = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID field = (*env)->GetFieldID(env, cls, "fd", "I");
    int fd = (*env)->GetIntField(env, fileDescriptor, field);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fileDescriptor, field, -1);
    }
}

JNIEXPORT void JNICALL Java_tuba_tools_shell_Exec_hangupProcessGroup(JNIEnv *env, jclass clazz, jint pid)
{
    kill(-pid, SIGHUP);
}
