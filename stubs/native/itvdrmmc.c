/*
 * Stand-in for the maker's multicast DRM client (libitvdrmmc): the native methods of
 * com.jaldelio.playProxy.utils.NativeSocketDrm, as a plain UDP/multicast MPEG-TS receiver.
 *   setMC*    store the session settings. The DRM settings (key URL, user agent, URL fragment,
 *             certificate and key files) are kept but unused: the maker's DRM is not available,
 *             so the stream is passed on as it arrives. No FCC server is used (FCCEnabled 0).
 *   MCPlay    opens "udp://[@]host:port": binds the port, joins the group when host is a
 *             multicast address (on the interface named by setMCNetworkDevice, if any) and
 *             receives on a thread. RTP-wrapped TS has its RTP header stripped, and its
 *             sequence numbers give the lost rates.
 *   getMCSamples copies the whole 188-byte TS packets received since the last call.
 *   getMCInfo returns the session state as the JSON object NativeSocketDrm reads.
 *   MCStop    ends the session; itvMCClearLostRate resets the loss counters.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <netdb.h>
#include <netinet/in.h>
#include <sys/ioctl.h>
#include <sys/socket.h>

#define TS_PACKET 188
#define RING_SIZE (8 * 1024 * 1024)
#define ERROR_SOCKET 1

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char url[512];
static char network_device[IFNAMSIZ];
static char fcc_url[512];
static char key_url[512];
static char user_agent[512];
static char url_fragment[512];
static char cert_file[512];
static char key_file[512];
static int audio_identifier;

static int sock = -1;
static struct ip_mreq membership;
static int joined;
static pthread_t receiver;
static volatile int running;

static unsigned char *ring;
static size_t ring_start, ring_length;

static long long play_ms;
static int delay_ms = -1;
static long long window_start_ms;
static long long window_bytes;
static int speed_bps;
static int error_type, error_no;

static int rtp_seen;
static unsigned short rtp_next;
static long long window_expected, window_lost, total_expected, total_lost;
static double current_lost_rate, max_lost_rate;

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copy_string(JNIEnv *env, jstring value, char *target, size_t size)
{
    target[0] = '\0';
    if (value == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars != NULL) {
        snprintf(target, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void reset_loss(void)
{
    window_expected = window_lost = total_expected = total_lost = 0;
    current_lost_rate = max_lost_rate = 0;
}

/* Counts RTP sequence gaps; called with the lock held. */
static void track_sequence(unsigned short seq)
{
    if (rtp_seen) {
        unsigned short gap = (unsigned short) (seq - rtp_next);
        if (gap < 0x8000) {
            window_lost += gap;
            total_lost += gap;
            window_expected += gap;
            total_expected += gap;
        }
    }
    rtp_seen = 1;
    rtp_next = (unsigned short) (seq + 1);
    window_expected++;
    total_expected++;
}

/* Appends received TS bytes; the oldest bytes give way when the ring is full. */
static void ring_write(const unsigned char *data, size_t length)
{
    if (length >= RING_SIZE) {
        data += length - RING_SIZE;
        length = RING_SIZE;
    }
    if (ring_length + length > RING_SIZE) {
        size_t drop = ring_length + length - RING_SIZE;
        ring_start = (ring_start + drop) % RING_SIZE;
        ring_length -= drop;
    }
    size_t end = (ring_start + ring_length) % RING_SIZE;
    size_t first = RING_SIZE - end < length ? RING_SIZE - end : length;
    memcpy(ring + end, data, first);
    memcpy(ring, data + first, length - first);
    ring_length += length;
}

static void *receive_loop(void *arg)
{
    unsigned char packet[65536];
    (void) arg;
    while (running) {
        ssize_t n = recv(sock, packet, sizeof(packet), 0);
        if (n < 0) {
            if (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) {
                continue;
            }
            pthread_mutex_lock(&lock);
            error_type = ERROR_SOCKET;
            error_no = errno;
            pthread_mutex_unlock(&lock);
            break;
        }
        const unsigned char *payload = packet;
        size_t length = (size_t) n;
        int has_rtp = 0;
        unsigned short seq = 0;
        if (length > 12 && packet[0] != 0x47 && (packet[0] & 0xC0) == 0x80) {
            size_t header = 12 + 4 * (packet[0] & 0x0F);
            if ((packet[0] & 0x10) && length >= header + 4) {
                header += 4 + 4 * ((packet[header + 2] << 8) | packet[header + 3]);
            }
            if (header > length) {
                continue;
            }
            has_rtp = 1;
            seq = (unsigned short) ((packet[2] << 8) | packet[3]);
            payload = packet + header;
            length -= header;
        }
        length -= length % TS_PACKET;

        pthread_mutex_lock(&lock);
        long long now = now_ms();
        if (delay_ms < 0 && length > 0) {
            delay_ms = (int) (now - play_ms);
        }
        if (has_rtp) {
            track_sequence(seq);
        }
        ring_write(payload, length);
        window_bytes += length;
        if (now - window_start_ms >= 1000) {
            speed_bps = (int) (window_bytes * 8000 / (now - window_start_ms));
            current_lost_rate = window_expected > 0 ? 100.0 * window_lost / window_expected : 0;
            if (current_lost_rate > max_lost_rate) {
                max_lost_rate = current_lost_rate;
            }
            window_start_ms = now;
            window_bytes = window_expected = window_lost = 0;
        }
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

static void stop_session(void)
{
    if (running) {
        running = 0;
        pthread_join(receiver, NULL);
    }
    if (sock >= 0) {
        if (joined) {
            setsockopt(sock, IPPROTO_IP, IP_DROP_MEMBERSHIP, &membership, sizeof(membership));
            joined = 0;
        }
        close(sock);
        sock = -1;
    }
    pthread_mutex_lock(&lock);
    ring_start = ring_length = 0;
    pthread_mutex_unlock(&lock);
}

/* Splits "udp://[@]host:port" into host and port. */
static int parse_url(char *host, size_t size, int *port)
{
    const char *start = strstr(url, "://");
    start = start == NULL ? url : start + 3;
    if (*start == '@') {
        start++;
    }
    const char *colon = strrchr(start, ':');
    if (colon == NULL || (size_t) (colon - start) >= size) {
        return -1;
    }
    memcpy(host, start, (size_t) (colon - start));
    host[colon - start] = '\0';
    *port = atoi(colon + 1);
    return *port > 0 ? 0 : -1;
}

#define SETTER(name, target) \
    JNIEXPORT void JNICALL Java_com_jaldelio_playProxy_utils_NativeSocketDrm_##name( \
            JNIEnv *env, jobject thiz, jstring value) \
    { \
        pthread_mutex_lock(&lock); \
        copy_string(env, value, target, sizeof(target)); \
        pthread_mutex_unlock(&lock); \
    }

SETTER(setMCKeyUrl, key_url)
SETTER(setMCUserAgent, user_agent)
SETTER(setMCUrlFragment, url_fragment)
SETTER(setMCUserCertFilePath, cert_file)
SETTER(setMCUserKeyFilePath, key_file)
SETTER(setMCNetworkDevice, network_device)
SETTER(setMCUrl, url)
SETTER(setMCFCCUrl, fcc_url)

JNIEXPORT void JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocketDrm_setMCAudioIdentifier(JNIEnv *env, jobject thiz, jint value)
{
    audio_identifier = value;
}

JNIEXPORT jboolean JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCPlay(JNIEnv *env, jobject thiz)
{
    char host[256];
    int port;
    struct sockaddr_in local;
    int yes = 1;
    struct timeval timeout = {0, 200000};

    stop_session();
    pthread_mutex_lock(&lock);
    if (ring == NULL) {
        ring = malloc(RING_SIZE);
    }
    play_ms = window_start_ms = now_ms();
    delay_ms = -1;
    window_bytes = 0;
    speed_bps = 0;
    error_type = error_no = 0;
    rtp_seen = 0;
    reset_loss();
    pthread_mutex_unlock(&lock);

    if (ring == NULL || parse_url(host, sizeof(host), &port) != 0) {
        error_type = ERROR_SOCKET;
        error_no = EINVAL;
        return JNI_FALSE;
    }
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0) {
        error_type = ERROR_SOCKET;
        error_no = errno;
        return JNI_FALSE;
    }
    setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &yes, sizeof(yes));
    setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));
    memset(&local, 0, sizeof(local));
    local.sin_family = AF_INET;
    local.sin_port = htons((unsigned short) port);
    local.sin_addr.s_addr = htonl(INADDR_ANY);

    struct in_addr group;
    int multicast = inet_pton(AF_INET, host, &group) == 1 && IN_MULTICAST(ntohl(group.s_addr));
    if (bind(sock, (struct sockaddr *) &local, sizeof(local)) != 0) {
        error_type = ERROR_SOCKET;
        error_no = errno;
        close(sock);
        sock = -1;
        return JNI_FALSE;
    }
    if (multicast) {
        memset(&membership, 0, sizeof(membership));
        membership.imr_multiaddr = group;
        membership.imr_interface.s_addr = htonl(INADDR_ANY);
        if (network_device[0] != '\0') {
            struct ifreq request;
            memset(&request, 0, sizeof(request));
            snprintf(request.ifr_name, sizeof(request.ifr_name), "%s", network_device);
            request.ifr_addr.sa_family = AF_INET;
            if (ioctl(sock, SIOCGIFADDR, &request) == 0) {
                membership.imr_interface = ((struct sockaddr_in *) &request.ifr_addr)->sin_addr;
            }
        }
        if (setsockopt(sock, IPPROTO_IP, IP_ADD_MEMBERSHIP, &membership, sizeof(membership)) != 0) {
            error_type = ERROR_SOCKET;
            error_no = errno;
            close(sock);
            sock = -1;
            return JNI_FALSE;
        }
        joined = 1;
    }
    running = 1;
    if (pthread_create(&receiver, NULL, receive_loop, NULL) != 0) {
        running = 0;
        stop_session();
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocketDrm_MCStop(JNIEnv *env, jobject thiz)
{
    stop_session();
}

JNIEXPORT jint JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocketDrm_getMCSamples(JNIEnv *env, jobject thiz, jbyteArray bytes)
{
    jsize capacity = (*env)->GetArrayLength(env, bytes);
    size_t count, first;
    pthread_mutex_lock(&lock);
    count = ring_length < (size_t) capacity ? ring_length : (size_t) capacity;
    count -= count % TS_PACKET;
    first = RING_SIZE - ring_start;
    if (first > count) {
        first = count;
    }
    if (count > 0) {
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) first, (const jbyte *) ring + ring_start);
        if (count > first) {
            (*env)->SetByteArrayRegion(env, bytes, (jsize) first, (jsize) (count - first), (const jbyte *) ring);
        }
        ring_start = (ring_start + count) % RING_SIZE;
        ring_length -= count;
    }
    pthread_mutex_unlock(&lock);
    return (jint) count;
}

JNIEXPORT jstring JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocketDrm_getMCInfo(JNIEnv *env, jobject thiz)
{
    char info[512];
    pthread_mutex_lock(&lock);
    double avg = total_expected > 0 ? 100.0 * total_lost / total_expected : 0;
    snprintf(info, sizeof(info),
             "{\"DownloadSpeed\":%d,\"CurrentLostRate\":%.2f,\"MaxLostRate\":%.2f,\"AvgLostRate\":%.2f,"
             "\"MCDelayTime\":%d,\"LiveServerTime\":0,\"ErrorType\":%d,\"ErrorNo\":%d,\"FCCEnabled\":0}",
             speed_bps, current_lost_rate, max_lost_rate, avg, delay_ms, error_type, error_no);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT void JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocketDrm_itvMCClearLostRate(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    reset_loss();
    pthread_mutex_unlock(&lock);
}
