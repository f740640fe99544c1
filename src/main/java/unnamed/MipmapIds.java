package unnamed;

/**
 * 提供资源ID的访问接口。
 */
public abstract class MipmapIds {

    // 简单的资源ID存储
    public static int resourceId = 2131623936;

}
