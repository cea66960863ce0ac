package cn.talderio.recipe;

public final class NativeBridge {
    static { System.loadLibrary("recipe_android"); }

    private NativeBridge() {}

    static native String invoke(String first, String second, String third);

    public static native String memberRequest(String path, String license, String account);

}
