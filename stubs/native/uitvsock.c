/*
 * Stand-in for the maker's socket library (libuitvsock): the address helpers that
 * com.jaldelio.playProxy.utils.NativeSocket declares, doing their plain job.
 *   getDomainIp(domain): the first IPv4 address the name resolves to, "" when it does not.
 *   getLocalIp(): the first IPv4 address of an interface that is up and not loopback, "" if none.
 */
#include <jni.h>
#include <string.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <net/if.h>
#include <ifaddrs.h>
#include <sys/socket.h>
#include <netinet/in.h>

JNIEXPORT jstring JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocket_getDomainIp(JNIEnv *env, jclass clazz, jstring domain)
{
    char ip[INET_ADDRSTRLEN] = "";
    if (domain != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, domain, NULL);
        struct addrinfo hints, *result = NULL;
        memset(&hints, 0, sizeof(hints));
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_STREAM;
        if (name != NULL && getaddrinfo(name, NULL, &hints, &result) == 0 && result != NULL) {
            struct sockaddr_in *addr = (struct sockaddr_in *) result->ai_addr;
            inet_ntop(AF_INET, &addr->sin_addr, ip, sizeof(ip));
            freeaddrinfo(result);
        }
        if (name != NULL) {
            (*env)->ReleaseStringUTFChars(env, domain, name);
        }
    }
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jstring JNICALL
Java_com_jaldelio_playProxy_utils_NativeSocket_getLocalIp(JNIEnv *env, jclass clazz)
{
    char ip[INET_ADDRSTRLEN] = "";
    struct ifaddrs *list = NULL, *it;
    if (getifaddrs(&list) == 0) {
        for (it = list; it != NULL; it = it->ifa_next) {
            if (it->ifa_addr == NULL || it->ifa_addr->sa_family != AF_INET) {
                continue;
            }
            if (!(it->ifa_flags & IFF_UP) || (it->ifa_flags & IFF_LOOPBACK)) {
                continue;
            }
            inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, ip, sizeof(ip));
            break;
        }
        freeifaddrs(list);
    }
    return (*env)->NewStringUTF(env, ip);
}
