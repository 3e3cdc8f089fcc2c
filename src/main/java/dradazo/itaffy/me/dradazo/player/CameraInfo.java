/*
 * Serializable description of one camera, holding its name, description, key, id, IPC type and
 * capability flags; each setter returns this, so calls can be chained. The JSON array, the live
 * camera session and the display settings are transient and are held only in memory beside the
 * serialized values.
 */
package dradazo.itaffy.me.dradazo.player;

import com.velrevia.content.VelreViaDefines;

import java.io.Serializable;

import org.json.JSONArray;

public class CameraInfo implements Serializable {
    private String name;
    private String description;
    private String key;
    private String id;

    /**
     * Each capability defaults to allowed, so a caller must clear it for a camera that cannot
     * move, talk or listen.
     */
    private boolean canMove = true;
    private boolean canTalk = true;
    private boolean canListen = true;
    private int ipcType;

    /**
     * The JSON array, the camera session and the display are not serializable, so a serialized
     * copy leaves them out; LivePlayer builds a copy's camera again from the key.
     */
    private transient JSONArray jsonArray = new JSONArray();

    /**
     * Stays null after deserialization until setCamera is called again.
     */
    private transient Camera camera;

    /**
     * Display settings typed by the camera SDK's defines; like the session, they are not written
     * when the object is serialized.
     */
    private transient VelreViaDefines.HI_P2P_S_DISPLAY display;


    public String getName() {
        return name;
    }

    public CameraInfo setName(String name) {
        this.name = name;
        return this;
    }

    public String getKey() {
        return key;
    }

    public CameraInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public CameraInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getId() {
        return id;
    }

    public CameraInfo setId(String id) {
        this.id = id;
        return this;
    }

    public boolean canMove() {
        return canMove;
    }

    public CameraInfo setCanMove(boolean canMove) {
        this.canMove = canMove;
        return this;
    }


    public boolean canTalk() {
        return canTalk;
    }

    public CameraInfo setCanTalk(boolean canTalk) {
        this.canTalk = canTalk;
        return this;
    }

    public boolean canListen() {
        return canListen;
    }

    public CameraInfo setCanListen(boolean canListen) {
        this.canListen = canListen;
        return this;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraInfo setCamera(Camera camera) {
        this.camera = camera;
        return this;
    }

    public CameraInfo setIpcType(int ipcType) {
        this.ipcType = ipcType;
        return this;
    }

    public VelreViaDefines.HI_P2P_S_DISPLAY getDisplay() {
        return display;
    }

    public CameraInfo setDisplay(VelreViaDefines.HI_P2P_S_DISPLAY display) {
        this.display = display;
        return this;
    }
}
