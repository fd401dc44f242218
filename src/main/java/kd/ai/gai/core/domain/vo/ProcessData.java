package kd.ai.gai.core.domain.vo;

/**
 * A published process as the side bar lists it: the client chats with it by its id.
 */
public class ProcessData {

    private long id;
    private String number;
    private String name;
    private String desc;
    private String serviceDesc;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /** The guide text shown when the user picks the process. */
    public String getServiceDesc() {
        return serviceDesc;
    }

    public void setServiceDesc(String serviceDesc) {
        this.serviceDesc = serviceDesc;
    }
}
