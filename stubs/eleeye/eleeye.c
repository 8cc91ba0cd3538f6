/*
 * stubs/eleeye/eleeye.c - a stand-in for the engine library "eleeye" that Views.ChessBoard loads.
 * The original library can't be had; this one hands the engine's work to Debian's fairy-stockfish,
 * a UCI engine that plays Xiangqi. It turns the board's UCCI commands into UCI and the engine's
 * replies back into UCCI, and hands every line the engine writes to ChessBoard.onConsoleWrite.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define ENGINE_PATH "/usr/games/fairy-stockfish"
/* "uci" sets the variant back to chess, so Xiangqi is set again after it. */
#define XIANGQI "setoption name UCI_Variant value xiangqi"

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running;         /* from the engine's start until "quit" is sent */
static int toEngine = -1;   /* the engine's stdin */
static int fromEngine = -1; /* the engine's stdout, until a robotMain takes it */
static pid_t enginePid;

/* The caller holds the lock. */
static void writeLine(const char *s) {
  size_t n = strlen(s);
  if (write(toEngine, s, n) != (ssize_t) n || write(toEngine, "\n", 1) != 1)
    perror("eleeye: write to engine");
}

/* The caller holds the lock. */
static void startEngine(void) {
  int in[2], out[2];
  posix_spawn_file_actions_t fa;
  if (running)
    return;
  if (fromEngine >= 0) { /* an engine that quit before any robotMain read it */
    close(fromEngine);
    waitpid(enginePid, NULL, 0);
    fromEngine = -1;
  }
  if (pipe2(in, O_CLOEXEC) || pipe2(out, O_CLOEXEC)) {
    perror("eleeye: pipe");
    return;
  }
  posix_spawn_file_actions_init(&fa);
  posix_spawn_file_actions_adddup2(&fa, in[0], 0);
  posix_spawn_file_actions_adddup2(&fa, out[1], 1);
  char *argv[] = { ENGINE_PATH, NULL };
  int err = posix_spawn(&enginePid, ENGINE_PATH, &fa, NULL, argv, environ);
  posix_spawn_file_actions_destroy(&fa);
  close(in[0]);
  close(out[1]);
  if (err) {
    fprintf(stderr, "eleeye: can't start %s: %s\n", ENGINE_PATH, strerror(err));
    close(in[1]);
    close(out[0]);
    return;
  }
  toEngine = in[1];
  fromEngine = out[0];
  running = 1;
  writeLine(XIANGQI);
}

/* ICCS ranks run 0..9 from red's side, the engine's 1..10: "b9c7" <-> "b10c8". */
static int moveToUci(const char *iccs, char *buf) {
  return sprintf(buf, "%c%d%c%d", iccs[0], iccs[1] - '0' + 1, iccs[2], iccs[3] - '0' + 1);
}

static int moveFromUci(const char *uci, char *buf) {
  char f1, f2;
  int r1, r2;
  if (sscanf(uci, "%c%d%c%d", &f1, &r1, &f2, &r2) != 4)
    return 0;
  return sprintf(buf, "%c%d%c%d", f1, r1 - 1, f2, r2 - 1);
}

/* A UCCI command in UCI form into buf; 0 when it has no UCI match and is dropped. */
static int toUci(const char *cmd, char *buf) {
  char board[128], side[8];
  if (!strcmp(cmd, "ucci"))
    return sprintf(buf, "uci\n" XIANGQI);
  if (!strcmp(cmd, "setoption newgame"))
    return sprintf(buf, "ucinewgame");
  if (!strncmp(cmd, "setoption", 9))
    return 0;
  if (!strncmp(cmd, "position fen ", 13) && sscanf(cmd + 13, "%127s %7s", board, side) == 2) {
    int n = sprintf(buf, "position fen %s %s - - 0 1", board, side);
    const char *moves = strstr(cmd, " moves");
    if (moves) {
      char mv[8];
      int used;
      n += sprintf(buf + n, " moves");
      for (moves += 6; sscanf(moves, " %7s%n", mv, &used) == 1; moves += used) {
        buf[n++] = ' ';
        n += moveToUci(mv, buf + n);
      }
    }
    return n;
  }
  return sprintf(buf, "%s", cmd);
}

/* An engine line in UCCI form into buf. */
static void fromUci(const char *line, char *buf) {
  if (!strncmp(line, "bestmove ", 9)) {
    if (moveFromUci(line + 9, buf + sprintf(buf, "bestmove ")) == 0)
      sprintf(buf, "nobestmove");
  } else {
    strcpy(buf, line);
  }
}

JNIEXPORT jboolean JNICALL Java_Views_ChessBoard_eleeye_1isRunning(JNIEnv *env, jobject thiz) {
  pthread_mutex_lock(&lock);
  int r = running;
  pthread_mutex_unlock(&lock);
  return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_Views_ChessBoard_robotSendCmd(JNIEnv *env, jobject thiz, jstring jcmd) {
  const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL);
  char *buf = malloc(2 * strlen(cmd) + 64);
  pthread_mutex_lock(&lock);
  startEngine();
  if (running) {
    if (toUci(cmd, buf))
      writeLine(buf);
    if (!strcmp(cmd, "quit")) {
      close(toEngine);
      toEngine = -1;
      running = 0;
    }
  }
  pthread_mutex_unlock(&lock);
  free(buf);
  (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
}

/* Hands each line the engine writes to thiz.onConsoleWrite until the engine ends. */
JNIEXPORT void JNICALL Java_Views_ChessBoard_robotMain(JNIEnv *env, jobject thiz) {
  pthread_mutex_lock(&lock);
  startEngine();
  int fd = fromEngine;
  pid_t pid = enginePid;
  fromEngine = -1;
  pthread_mutex_unlock(&lock);
  if (fd < 0)
    return;
  jmethodID onConsoleWrite =
      (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onConsoleWrite", "(Ljava/lang/String;)V");
  FILE *f = fdopen(fd, "r");
  char *line = NULL, *buf = NULL;
  size_t cap = 0;
  ssize_t len;
  while ((len = getline(&line, &cap, f)) > 0) {
    while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r'))
      line[--len] = 0;
    buf = realloc(buf, len + 32);
    fromUci(line, buf);
    jstring s = (*env)->NewStringUTF(env, buf);
    (*env)->CallVoidMethod(env, thiz, onConsoleWrite, s);
    if ((*env)->ExceptionCheck(env)) {
      (*env)->ExceptionDescribe(env);
      (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, s);
  }
  free(line);
  free(buf);
  fclose(f);
  waitpid(pid, NULL, 0);
}
