package talvodor.Communication;

/** One pair of names of a class: the server's Java name and the client's .NET name. */
final class ClassMapping {

    private final String __HostName;
    private final String __RemoteName;

    ClassMapping(String hostName, String remoteName) {
        if (hostName == null)
            throw new IllegalArgumentException("hostName");
        if (remoteName == null)
            throw new IllegalArgumentException("remoteName");

        __HostName = hostName;
        __RemoteName = remoteName;
    }

    String HostName() {
        return __HostName;
    }

    String RemoteName() {
        return __RemoteName;
    }
}
