/* Stand-in for the host platform's z9.om.dev.Dev: a device, mapped with single-table inheritance. */
package z9.om.dev;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev {
    @Id
    @GeneratedValue
    private Long unid;
    private String name;
    private String externalId;
    private String address;
    private String uuid;
    private Integer port;
    private Integer version;
    private Boolean enabled;
    private Boolean autoSetName;
    private Date created;
    private Date lastModified;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev physicalParent;
    @OneToMany(mappedBy = "physicalParent")
    private List<Dev> physicalChildren = new ArrayList<>();
    @ManyToOne(fetch = FetchType.LAZY)
    private Node node;
    @ManyToOne(fetch = FetchType.LAZY)
    private Partition partition;
    @ManyToOne(fetch = FetchType.LAZY)
    private Account account;
    @Embedded
    private DevConfig devConfig = new DevConfig();

    protected Dev() {
    }

    public Dev(DevType devType) {
        this.devType = devType;
    }

    public Long getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getAutoSetName() {
        return autoSetName;
    }

    public void setAutoSetName(Boolean autoSetName) {
        this.autoSetName = autoSetName;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public DevType getDevType() {
        return devType;
    }

    public DevMod getDevMod() {
        return devMod;
    }

    public void setDevMod(DevMod devMod) {
        this.devMod = devMod;
    }

    public DevPlatform getDevPlatform() {
        return devPlatform;
    }

    public void setDevPlatform(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public Dev getPhysicalParent() {
        return physicalParent;
    }

    public void setPhysicalParent(Dev physicalParent) {
        this.physicalParent = physicalParent;
    }

    public List<Dev> getPhysicalChildren() {
        return physicalChildren;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Partition getPartition() {
        return partition;
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /** Never null: Hibernate leaves an all-null embedded value null on load. */
    public DevConfig getDevConfig() {
        if (devConfig == null) {
            devConfig = new DevConfig();
        }
        return devConfig;
    }
}
